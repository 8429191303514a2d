/*
 * Unchecked exception MailTo.parse throws when a URL lacks the mailto prefix.
 */
package com.g5e;

public class ParseException extends RuntimeException {
    public String message;
    ParseException(String message) {
      super(message);
      this.message = message;
    }
  }
