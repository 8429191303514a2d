// Stand-in for Google Play services' CredentialRequestResult: the status of a read and the credential read.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result
{
	Credential getCredential();
}
