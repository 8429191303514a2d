/*
 * Drives Twitter sign-in and status posting for the app through twitter4j OAuth. Login builds a
 * client from consumer keys read from string resources. It fetches a request token off the UI
 * thread and opens MTwitterActivity so the user can authorize. The activity result carries a
 * verifier, which a second background task trades for an access token saved to shared preferences.
 * Posting rebuilds a client from those saved tokens, attaches an image fetched from a URL when the
 * URL answers 200, and reports outcomes through two fixed callbacks that message the native side.
 * The client and request token are static, so login must run before the activity result arrives.
 */
package com.g5e.secretsociety;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class MTwitterManager {

	private static final String TAG = "MTwitterManager";
	
	/**
	 * Request code passed to startActivityForResult for the authorization screen;
	 * handleOnActivityResult ignores results carrying any other code.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 113;	
	
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";	
	private static final String PREF_NAME = "mtwitter_manager_pref";
	
	
	// Preference Object
	private static SharedPreferences mSharedPreferences;

	/**
	 * Static and shared by all instances: login sets it and saveAuthenticationInfo reads it later,
	 * so the token exchange uses the same client that issued requestToken.
	 */
	private static Twitter twitter;
	/**
	 * Cached by getRequestToken; null means no token yet, and both the reset in login and the
	 * failure check in loginToTwitter rely on that.
	 */
	private static RequestToken requestToken;
	
	private ProgressDialog pDialog;
	private Activity mActivity = null;
	private MTwitterCallback mLoginCallback = null;
	private MTwitterCallback mUpdateStatusCallback = null;
	
	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	/**
	 * Holds the name of the result extra under which the verifier comes back, read from resources,
	 * not the verifier itself.
	 */
	private String oAuthVerifier = null;
	
	/**
	 * Set true only when all four resource strings are non-empty and never reset; because it is
	 * static, one successful construction enables result handling for every instance.
	 */
	private static boolean isInitialized = false;
	
	public interface MTwitterCallback {
		public void onSuccess();		
		public void onFailed();		
	}	
	public MTwitterManager(Activity activity) {
		mActivity = activity;
		
		// A missing resource does not throw here; it only logs and leaves isInitialized unchanged.
		initTwitterConfigs();	
		
		// Shared Preferences
		mSharedPreferences = mActivity.getSharedPreferences( PREF_NAME, 0);
		
		// Reports login to the native side as two messages, the second carrying the name stored in
		// preferences, which is empty until saveTwitterInfo has stored one.
		mLoginCallback = new MTwitterCallback() {
			public void onSuccess() {
				Log.v("Twitter", "twitter login success");

				// Notify native side about login
				MainActivity.nativeTwitterMessage("TWITTER_ACCOUNT_IS_LOGGED");

				// Notify native side about user name
				MainActivity.nativeTwitterMessage("TWITTER_USERNAME "
						+ TwitterGetUserName());
			}		
			
			public void onFailed() {
				Log.v("Twitter", "twitter login failure");				
			}
		};	
		
		mUpdateStatusCallback = new MTwitterCallback() {
			public void onSuccess() {
				Log.v("Twitter", "twitter send status success");
				
				// Notify native side about the finished post
				MainActivity.nativeTwitterMessage("TWITTER_POST_DONE");
			}		
			
			public void onFailed() {
				Log.v("Twitter", "twitter send status failed");				
			}
		};	
	}	
	
	
	
	
	public void runOnUiThread(Runnable r)
	{
		mActivity.runOnUiThread(r);
	}
	
	
	/**
	 * Expects data to carry extras; the verifier is read under the resource-defined extra name and
	 * exchanged in the background.
	 */
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		if ( !isInitialized)
			return;
		
		// Fetch the access token	
		if (requestCode == WEBVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String verifier = data.getExtras().getString(oAuthVerifier);
                new saveAuthenticationInfo().execute(verifier);
            } 
        }
	}
		
	
	private String getStringResByName(String s)
	{
		int resID = mActivity.getResources().getIdentifier(s, "string", mActivity.getPackageName());
		// getIdentifier returns 0 when no string resource has that name, so a missing key yields
		// an empty string that initTwitterConfigs treats as absent.
		if (resID != 0)
			return mActivity.getResources().getString(resID);
		
		return "";
	}
	
	
	private void initTwitterConfigs() {
		consumerKey = getStringResByName("twitter_consumer_key");
		consumerSecret = getStringResByName("twitter_consumer_secret");
		callbackUrl = getStringResByName("twitter_callback");
		oAuthVerifier = getStringResByName("twitter_oauth_verifier");
		
		if ( consumerKey != null && !consumerKey.isEmpty() &&  
				consumerSecret != null && !consumerSecret.isEmpty() &&  
				callbackUrl != null && !callbackUrl.isEmpty() &&
				oAuthVerifier != null && !oAuthVerifier.isEmpty() )			
		{
			isInitialized = true;
		}
		else
		{
			Log.e(TAG, "Init failed: consumer parameters not found");
		}		
	}
	

	
	/**
	 * Looks up the user by ID to get the display name, then writes token, secret, login flag and
	 * name in one commit; if showUser throws, nothing is stored, so the login flag stays false.
	 */
	private void saveTwitterInfo(AccessToken accessToken) {
		long userID = accessToken.getUserId();
		User user;
		try {
			user = twitter.showUser(userID);

			String username = user.getName();
			/* Storing oAuth tokens to shared preferences */
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);
			e.commit();
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * AsyncTask instances must be created and executed on the UI thread, so this wrapper lets
	 * callers on any thread start login.
	 */
	public void twitterLogin() {
		runOnUiThread(new Runnable() {
			public void run() {
				login();
			}
		});
	}


	public void twitterUpdateStatus(final String status, final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateStatus(status, url);
			}
		});
	}


	public String TwitterGetUserName() {
		return mSharedPreferences.getString(
				PREF_USER_NAME, "");
	}


	public boolean isLogged() {
		return mSharedPreferences.getBoolean(
				PREF_KEY_TWITTER_LOGIN, false);
	}



	public void login() {

		// Check if already logged in
		if (!mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN,
				false)) {
			// User is not already logged in. Start authentication process	
			ConfigurationBuilder builder = new ConfigurationBuilder();
			// A fresh client is built only when the stored flag is false; an already logged-in
			// user gets the success callback at once, with no network call.
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			// Replaced on each login, and a request token cached from an earlier attempt goes with
			// the instance that issued it.
			twitter = factory.getInstance();
			requestToken = null;

			new loginToTwitter().execute();
		} 
		else {
			// user already logged into twitter
			if (mLoginCallback != null)
				mLoginCallback.onSuccess();
		}
	}



	/**
	 * Requests an OAuth request token and opens the authentication page
	 */
	class loginToTwitter extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... params) {
			return getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken rToken) {
			// requestToken holds the same value getRequestToken returned, which is null when the
			// fetch threw, so a network or auth error ends login with onFailed.
			if (requestToken == null) {
				if (mLoginCallback != null)
					mLoginCallback.onFailed();
			} 
			else {
				Intent intent = new Intent(mActivity, MTwitterActivity.class);
				// The result of this activity comes back through handleOnActivityResult with
				// WEBVIEW_REQUEST_CODE.
				intent.putExtra(MTwitterActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				mActivity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
			}
		}
	}


	public RequestToken getRequestToken() {
		// Returns the cached token when present, so a second call after a successful fetch makes
		// no request; errors are only printed and null is returned.
		if (requestToken == null) {
			try {
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return requestToken;
	}

	
	public void updateStatus(final String status, final String url) {
		new updateTwitterStatus().execute(status, url);
	}


	/**
	 * Function to update status
	 * */
	class updateTwitterStatus extends AsyncTask<String, String, Boolean> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * args must hold the status text at index 0 and an image URL at index 1.
		 */
		protected Boolean doInBackground(String... args) {
			String status = args[0];
			String url = args[1];
			try {				
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(consumerKey);
					builder.setOAuthConsumerSecret(consumerSecret);
	
					// Access Token 
					String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
					// Access Token Secret
					String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
	
					// Uses the tokens saved by saveTwitterInfo rather than the static client, so
					// posting needs no login in the current session once preferences hold them.
					AccessToken accessToken = new AccessToken(access_token, access_token_secret);
					Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
	
					StatusUpdate statusUpdate = new StatusUpdate(status);
										
					// The image URL is always opened; any non-200 response posts text only, while
					// a malformed URL or connection error lands in the catch and fails the post.
					URL imageUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();	        
					InputStream inputStream = null;
					int responseCode = connection.getResponseCode();
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
					    inputStream = new BufferedInputStream(connection.getInputStream());
					    statusUpdate.setMedia("image.png", inputStream);
					}
					
					// The media upload reads from the stream during this call, so the stream is
					// closed only afterwards.
					twitter.updateStatus(statusUpdate);
					
					if (inputStream != null)
					inputStream.close();					
				
					return true;
			} catch (Exception e) {
				Log.d(TAG, "Failed to post:" + e.getMessage());				
				return false;
			} 
		}

		
		protected void onPostExecute(Boolean isOk) {			
			// handle Result
			if (mUpdateStatusCallback != null)
			{
				if ( isOk)
					mUpdateStatusCallback.onSuccess();
				else
					mUpdateStatusCallback.onFailed();
			}
		}

	}

	/**
	 * Exchanges the verifier for an access token and stores the account info
	 * */
	class saveAuthenticationInfo extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The non-cancelable dialog keeps the user on this screen while the token exchange
			// runs.
			pDialog = new ProgressDialog(mActivity);
			pDialog.setMessage("Login to twitter...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean isLogged) {			
			// handle Result
			if (mLoginCallback != null)
			{
				// dismiss the dialog
				pDialog.dismiss();			
				if ( isLogged)
					mLoginCallback.onSuccess();
				else
					mLoginCallback.onFailed();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String verifier = params[0];
			// requestToken is null when login did not run on this static state or its fetch
			// failed.
			if (verifier != null && requestToken != null) {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);			
	
					saveTwitterInfo(accessToken);
										
					// Reads back the stored flag, so a failed user lookup in saveTwitterInfo makes
					// this false even though the token exchange succeeded.
					return isLogged();
				} 
				catch (TwitterException e) {
					Log.e(TAG, "Twitter Login Failed: " + e.getMessage());
				}
			}
			else
			{
				Log.e(TAG, "Twitter Login Failed: verifier or requestToken is uninitialized");
			}
										
			return false;
		}
		
	}
}
