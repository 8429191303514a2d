// Stand-in for Google Play services' CredentialRequest: which kinds of credential a read accepts.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest
{
	public static class Builder
	{
		private boolean passwordLogin;

		public Builder setPasswordLoginSupported(boolean supported)
		{
			passwordLogin = supported;
			return this;
		}

		public CredentialRequest build()
		{
			return new CredentialRequest(passwordLogin);
		}
	}

	private final boolean passwordLogin;

	private CredentialRequest(boolean passwordLogin)
	{
		this.passwordLogin = passwordLogin;
	}

	public boolean isPasswordLoginSupported()
	{
		return passwordLogin;
	}
}
