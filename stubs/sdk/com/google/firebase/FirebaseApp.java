// Stand-in for Firebase's app object (Firebase's services can't be had here): the one default app.
package com.google.firebase;

public class FirebaseApp
{
	private static final FirebaseApp instance = new FirebaseApp();

	public static FirebaseApp getInstance()
	{
		return instance;
	}
}
