// Stand-in for Google Play services' Credential (Smart Lock for Passwords): an id with its password and
// profile picture, parcelable as the services' picker hands it back.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable
{
	public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

	public static final Creator<Credential> CREATOR = new Creator<Credential>()
	{
		@Override
		public Credential createFromParcel(Parcel in)
		{
			return new Builder(in.readString()).setPassword(in.readString()).setProfilePictureUri(in.readParcelable(Uri.class.getClassLoader())).build();
		}

		@Override
		public Credential[] newArray(int size)
		{
			return new Credential[size];
		}
	};

	public static class Builder
	{
		private final String id;
		private String password;
		private Uri picture;

		public Builder(String id)
		{
			this.id = id;
		}

		public Builder setPassword(String password)
		{
			this.password = password;
			return this;
		}

		public Builder setProfilePictureUri(Uri picture)
		{
			this.picture = picture;
			return this;
		}

		public Credential build()
		{
			return new Credential(this);
		}
	}

	private final String id, password;
	private final Uri picture;

	private Credential(Builder b)
	{
		id = b.id;
		password = b.password;
		picture = b.picture;
	}

	public String getId()
	{
		return id;
	}

	public String getPassword()
	{
		return password;
	}

	public Uri getProfilePictureUri()
	{
		return picture;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the id, password and picture go into the parcel, in the order createFromParcel reads
	 * them back. Google's Credential also carries a name, account type and ID tokens.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(id);
		out.writeString(password);
		out.writeParcelable(picture, flags);
	}
}
