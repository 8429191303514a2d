/*
 * Parses a mailto URL into lower-cased query parameters and exposes the to, cc and subject values
 * read by KDUtils.intentForURL. parse() strips the scheme, splits the encoded query into decoded
 * name-value pairs, then folds the address in the path into the to entry ahead of any to
 * parameter. isMailTo() is the prefix check parse requires, and ParseException is thrown when it
 * fails.
 */
package com.g5e;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MailTo {
  private final HashMap<String, String> queryParams = new HashMap<>();
  private MailTo() {}

  public static MailTo parse(@NonNull String url) {
    Objects.requireNonNull(url);
    if (!isMailTo(url)) {
      throw new ParseException("Not a mailto scheme");
    }
    // Extract the `to` mail id if any.
    final Uri emailUri = Uri.parse(url.substring(7));

    final MailTo mailTo = new MailTo();
    final String query = emailUri.getEncodedQuery();
    if (query != null) {
      final String[] queries = query.split("&");
      for (String nameValuePair : queries) {
        final String[] pair = nameValuePair.split("=");
        // Skip pairs that consist of nothing but '='
        if (pair.length == 0) {
          continue;
        }
        // Names are lower-cased with Locale.ROOT, so "Subject=Hi" is found by getSubject(); a name
        // with no '=' is stored with a null value.
        mailTo.queryParams.put(
            Uri.decode(pair[0]).toLowerCase(Locale.ROOT),
            pair.length > 1 ? Uri.decode(pair[1]) : null
        );
      }
    }

    // Combine the recipient in the path with any `to` query value.
    final String pathTo = emailUri.getPath();
    if (pathTo != null) {
      String allMailTo = mailTo.getTo();
      if (allMailTo != null) {
        allMailTo = pathTo + ", " + allMailTo;
      } else {
        allMailTo = pathTo;
      }
      mailTo.queryParams.put("to", allMailTo);
    }
    return mailTo;
  }

  @NonNull
  @Override
  public String toString() {
    // Produces "mailto:?" followed by each encoded name=value pair, each ending with '&'; the
    // recipient is written only as a to parameter.
    StringBuilder representation = new StringBuilder("mailto:");  // mailto:
    representation.append('?');  // ?
    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
      representation.append(Uri.encode(entry.getKey()));
      representation.append('=');
      representation.append(Uri.encode(entry.getValue()));
      representation.append('&');
    }
    return representation.toString();
  }

  public static boolean isMailTo(@Nullable String url) {
    return url != null && url.startsWith("mailto:");
  }

  @Nullable
  public String getCc() {
    return queryParams.get("cc");
  }

  @Nullable
  public String getSubject() {
    return queryParams.get("subject");
  }

  @Nullable
  public String getTo() {
    return queryParams.get("to");
  }
}
