// Stand-in for Google Play services' CredentialsApi (Smart Lock for Passwords): read, save and delete.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi
{
	PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);
	PendingResult<Status> save(GoogleApiClient client, Credential credential);
	PendingResult<Status> delete(GoogleApiClient client, Credential credential);
}
