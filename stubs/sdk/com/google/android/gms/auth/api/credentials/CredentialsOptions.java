// Stand-in for Google Play services' CredentialsOptions: the options of the credentials API.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Api;

public class CredentialsOptions implements Api.ApiOptions
{
	public static class Builder
	{
		private boolean saveDialog;

		public Builder forceEnableSaveDialog()
		{
			saveDialog = true;
			return this;
		}

		public CredentialsOptions build()
		{
			return new CredentialsOptions(saveDialog);
		}
	}

	public final boolean forceEnableSaveDialog;

	private CredentialsOptions(boolean saveDialog)
	{
		forceEnableSaveDialog = saveDialog;
	}
}
