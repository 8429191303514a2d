// Stand-in for Google Play services' Auth API (Smart Lock for Passwords): the credential service can't run
// here. It keeps the saved credentials for real, in preferences of the client's context: save stores, delete
// removes, a read gives the one saved credential or, with more, asks for a resolution (the services' picker,
// where the user chooses one).
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials live in this app's own SharedPreferences instead of the user's Google account, so
 * they are not shared across apps or devices, and only the password and profile picture URI are
 * kept under each id. Every call does its work at once and returns an already settled
 * PendingResult. A read finds credentials only when password login is supported; more than one
 * gives RESOLUTION_REQUIRED with a PendingIntent for a picker action in the Play services package,
 * the list riding along as an extra.
 */
public final class Auth
{
	/** The action and extra of the picker the read's resolution starts: it lists the saved credentials. */
	public static final String ACTION_PICK = "com.google.android.gms.auth.api.credentials.PICKER", EXTRA_CREDENTIALS = "credentials";

	public static final Api<CredentialsOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");
	public static final CredentialsApi CredentialsApi = new Store();

	private Auth() {}

	private static final class Store implements CredentialsApi
	{
		private static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED);

		private static SharedPreferences saved(GoogleApiClient client)
		{
			return client.getContext().getSharedPreferences("com.google.android.gms.auth.api.credentials", Context.MODE_PRIVATE);
		}

		@Override
		public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request)
		{
			final ArrayList<Credential> found = new ArrayList<>();
			Status status = NOT_CONNECTED;
			if (client.hasConnectedApi(CREDENTIALS_API))
			{
				if (request.isPasswordLoginSupported())
					for (Map.Entry<String, ?> e : saved(client).getAll().entrySet())
					{
						try
						{
							JSONObject o = new JSONObject((String)e.getValue());
							String picture = o.optString("picture", null);
							found.add(new Credential.Builder(e.getKey()).setPassword(o.optString("password", null)).setProfilePictureUri(picture == null ? null : Uri.parse(picture)).build());
						}
						catch (JSONException x)
						{
							throw new IllegalStateException(x);
						}
					}
				if (found.isEmpty())
					status = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
				else if (found.size() == 1)
					status = Status.RESULT_SUCCESS;
				else
				{
					Intent pick = new Intent(ACTION_PICK).setPackage("com.google.android.gms").putParcelableArrayListExtra(EXTRA_CREDENTIALS, found);
					status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "choose a credential", PendingIntent.getActivity(client.getContext(), 0, pick, PendingIntent.FLAG_IMMUTABLE));
				}
			}
			final Status s = status;
			return new PendingResult<CredentialRequestResult>(new CredentialRequestResult()
			{
				@Override
				public Status getStatus()
				{
					return s;
				}

				@Override
				public Credential getCredential()
				{
					return s.isSuccess() ? found.get(0) : null;
				}
			});
		}

		@Override
		public PendingResult<Status> save(GoogleApiClient client, Credential credential)
		{
			if (!client.hasConnectedApi(CREDENTIALS_API))
				return new PendingResult<>(NOT_CONNECTED);
			JSONObject o = new JSONObject();
			try
			{
				o.put("password", credential.getPassword());
				o.put("picture", credential.getProfilePictureUri() == null ? null : credential.getProfilePictureUri().toString());
			}
			catch (JSONException x)
			{
				throw new IllegalStateException(x);
			}
			saved(client).edit().putString(credential.getId(), o.toString()).apply();
			return new PendingResult<>(Status.RESULT_SUCCESS);
		}

		@Override
		public PendingResult<Status> delete(GoogleApiClient client, Credential credential)
		{
			if (!client.hasConnectedApi(CREDENTIALS_API))
				return new PendingResult<>(NOT_CONNECTED);
			SharedPreferences prefs = saved(client);
			if (!prefs.contains(credential.getId()))
				return new PendingResult<>(new Status(CommonStatusCodes.ERROR, "no such credential"));
			prefs.edit().remove(credential.getId()).apply();
			return new PendingResult<>(Status.RESULT_SUCCESS);
		}
	}
}
