/*
 * Runs a Twitter OAuth login and status posting through twitter4j, using one activity-bound
 * instance created by initialize. login builds a client and starts loginToTwitter, which fetches a
 * request token off the main thread and opens MTwitterActivity for result with the authentication
 * URL. The host must forward its onActivityResult here; saveAuthenticationInfo then trades the
 * verifier for an access token and stores it in SharedPreferences. updateStatus later rebuilds a
 * client from those stored tokens. The static wrappers do nothing, or return false or empty, until
 * initialize has run, and results reach the registered callbacks from onPostExecute.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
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
	/**
	 * Preference keys under which the access token, secret, login flag and user name persist
	 * across launches.
	 */
	private static final String 
		TAG           = "MTwitterManager",
		PREF_NAME     = "mtwitter_manager_pref",
		PREF_KEY_OAUTH_TOKEN          = "oauth_token",
		PREF_KEY_OAUTH_SECRET         = "oauth_token_secret",
		PREF_KEY_TWITTER_LOGIN        = "is_twitter_loggedin",
		PREF_USER_NAME                = "twitter_user_name";
	
	/**
	 * Request code given to startActivityForResult for the login screen and matched in
	 * handleActivityResult; results with other codes are ignored.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 113;

	public interface MTwitterCallback {
		public void onSuccess();
		public void onFailed();
	}
	
	private static boolean isInitialized             = false;
	/**
	 * Set by getRequestToken and read by saveAuthenticationInfo, so the verifier exchange uses the
	 * same token that produced the authentication URL.
	 */
	private static RequestToken requestToken         = null;
	private static SharedPreferences mSharedPreferences = null;
	/**
	 * Client built in login and reused by the verifier exchange and saveTwitterInfo;
	 * updateTwitterStatus builds its own client from stored tokens instead.
	 */
	private static Twitter twitter                   = null;
	/**
	 * Shared by both login tasks; each one creates and shows it in onPreExecute and dismisses it
	 * in onPostExecute.
	 */
	private ProgressDialog pDialog                   = null;
	private static MTwitterManager instance          = null;

	private MTwitterCallback loginCallback        = null;
	private MTwitterCallback updateStatusCallback = null;

	private Activity parentActivity;
	private String consumerKey    = null;
	private String consumerSecret = null;
	private String callbackUrl    = null;
	/**
	 * Holds the name of the intent extra that carries the verifier, read from a string resource,
	 * not the verifier itself.
	 */
	private String oAuthVerifier  = null;
	
	/*****************************************************************************************************************************
	 *	static public methods 
	 *****************************************************************************************************************************/
	
	public static void initialize(Activity activity) {
		// Only the first call creates the instance; later calls with another activity keep the
		// first activity for dialogs and startActivityForResult.
		if (instance == null) {
			instance = new MTwitterManager(activity);
		}
	}
	
	public static void registerLoginCallback(MTwitterCallback loginCallback) {
		if (instance != null)
			instance.loginCallback = loginCallback;
	}

	public static void registerUpdateStatusCallback(MTwitterCallback updateStatusCallback) {
		if (instance != null)
			instance.updateStatusCallback = updateStatusCallback;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (instance != null)
			instance.handleActivityResult(requestCode, resultCode, data);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (isInitialized && requestCode == WEBVIEW_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The verifier is looked up under the extra name held in oAuthVerifier; results are
			// handled only when all four config strings were found.
			String verifier = data.getExtras().getString(oAuthVerifier);
			new saveAuthenticationInfo().execute(verifier);
		}
	}
	
	/*****************************************************************************************************************************
	 *	static public JNI methods 
	 *****************************************************************************************************************************/

	public static void TwitterLogin() {
		if (instance != null) {
			// Posted to the main thread because login executes an AsyncTask whose onPreExecute
			// builds a ProgressDialog, and both need the UI thread.
			MEngineHelper.runOnMainThread(new Runnable() { 
				@Override public void run() { instance.login(); }
			});
		}
	}

	public static boolean TwitterIsLogged() {
		return instance != null ? instance.isLogged() : false;
	}

	public static void TwitterUpdateStatus(final String newStatus, final String imgUrl) {
		if (instance != null) {
			MEngineHelper.runOnMainThread(new Runnable() { 
				@Override public void run() { instance.updateStatus(newStatus, imgUrl); }
			});
		}
	}
	
	public static String TwitterGetUserName() {
		return instance != null ? instance.getUserName() : "";
	}

	/*****************************************************************************************************************************
	 *	public methods 
	 *****************************************************************************************************************************/
	
	public boolean isLogged() {
		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}
	
	public String getUserName() {
		return mSharedPreferences.getString(PREF_USER_NAME, "");
	}
	
	public void login() {
		// A stored login flag leads straight to onSuccess with no network call; otherwise the
		// client is rebuilt and the cached request token is cleared, so a fresh one is fetched.
		if (!mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false)) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();
			twitter = new TwitterFactory(configuration).getInstance();
			requestToken = null;
			new loginToTwitter().execute();
		} else {
			// already logged
			if (loginCallback != null)
				loginCallback.onSuccess();
		}
	}

	/**
	 * The request token is cached in a static field until the next login. If the call throws
	 * TwitterException, the field stays null and null is returned. This makes a network call, so
	 * it runs from doInBackground.
	 */
	public RequestToken getRequestToken() {
		if (requestToken == null) {
			try {
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return requestToken;
	}
	
	public void updateStatus(String status, String imageUrl) {
		new updateTwitterStatus().execute(status, imageUrl);
	}

	/*****************************************************************************************************************************
	 *	update twitter status async task
	 *****************************************************************************************************************************/
	
	class updateTwitterStatus extends AsyncTask<String, String, Boolean> {
		@Override protected void onPreExecute() { 
			super.onPreExecute();
		}
		@Override protected Boolean doInBackground(String... args) {
			String status = args[0];
			String imageUrl = args[1];
			
			try {
				 ConfigurationBuilder builder = new ConfigurationBuilder();
				 builder.setOAuthConsumerKey(consumerKey);
				 builder.setOAuthConsumerSecret(consumerSecret);
	 
				 // Access Token
				 String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				 String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
	 
				 AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				 Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
				 StatusUpdate statusUpdate = new StatusUpdate(status);

				 URL url = new URL(imageUrl);
				 HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				 BufferedInputStream input = null;
				 // The image is attached only on HTTP 200, always under the name image.png; any
				 // other status posts the text alone. Any exception, including a malformed URL,
				 // makes the task report false.
				 if (conn.getResponseCode() == 200) {
					 input = new BufferedInputStream(conn.getInputStream());
					 String imageName = "image.png";
					 statusUpdate.setMedia(imageName, input);
				 }
				 
				 twitter.updateStatus(statusUpdate);
				 if (input != null)
					 input.close();
			} catch(Exception e) {
				Log.d(TAG, "Failed to post:" + e.getMessage());
				return false;
			}
			return true;
		}
		@Override protected void onPostExecute(Boolean isUpdated) {
			if (updateStatusCallback != null) {
				if (isUpdated)
					updateStatusCallback.onSuccess();
				else
					updateStatusCallback.onFailed();
			}
		}
	}

	/*****************************************************************************************************************************
	 *	save authentication info async task 
	 *****************************************************************************************************************************/

	class saveAuthenticationInfo extends AsyncTask<String, Void, Boolean> {
		@Override protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(parentActivity);
			pDialog.setMessage("Login to twitter...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override protected void onPostExecute(Boolean isDone) {
			pDialog.dismiss();
			if (loginCallback != null) {
				if (isDone)
					loginCallback.onSuccess();
				else
					loginCallback.onFailed();
			}
		}
		@Override protected Boolean doInBackground(String... args) {
			String verifier = args[0];
			// Fails without a network call when the verifier extra is missing or no request token
			// was fetched.
			if (verifier != null && requestToken != null) {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					saveTwitterInfo(accessToken);
				} catch (TwitterException e) {
					Log.e(TAG, "Twitter Login Failed: " + e.getMessage());
					return false;
				}
			} else {
				Log.e(TAG, "Twitter Login Failed: verifier or requestToken is uninitialized");
				return false;
			}
			// Success is read back from preferences: if saveTwitterInfo could not fetch the user,
			// nothing was saved, the flag keeps its earlier value (false when login started this
			// flow) and the task reports failure.
			return isLogged();
		}
	}

	/*****************************************************************************************************************************
	 *	login to twitter async task 
	 *****************************************************************************************************************************/

	class loginToTwitter extends AsyncTask<Void, Void, RequestToken> {
		@Override protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(parentActivity);
			pDialog.setMessage("Login to twitter...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override protected void onPostExecute(RequestToken rt) {
			pDialog.dismiss();
			// Reads the static requestToken that getRequestToken filled; null means the token
			// request failed, so the login callback gets onFailed.
			if (requestToken == null) {
				if (loginCallback != null)
					loginCallback.onFailed();
			} else {
				// MTwitterActivity receives the authentication URL, and its result returns through
				// onActivityResult with WEBVIEW_REQUEST_CODE.
				Intent intent = new Intent(parentActivity, MTwitterActivity.class);
				intent.putExtra(MTwitterActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				parentActivity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
			}
		}
		@Override protected RequestToken doInBackground(Void... args) {
			return getRequestToken();
		}
	}

	/*****************************************************************************************************************************
	 *	private methods 
	 *****************************************************************************************************************************/

	private MTwitterManager(Activity activity) {
		parentActivity = activity;
		// Config is read before the preferences are opened; mode 0 keeps the preference file
		// private to the app.
		initTwitterConfigs();
		mSharedPreferences = activity.getSharedPreferences(PREF_NAME, 0);
	}

	private String getStringResByName(String strName) {
		int strId = parentActivity.getResources().getIdentifier(strName, "string", parentActivity.getPackageName());
		// getIdentifier returns 0 when no string resource has that name, which yields an empty
		// string here.
		return (strId != 0) ? parentActivity.getResources().getString(strId) : "";
	}

	private void initTwitterConfigs() {
		consumerKey    = getStringResByName("twitter_consumer_key");
		consumerSecret = getStringResByName("twitter_consumer_secret");
		callbackUrl    = getStringResByName("twitter_callback");
		oAuthVerifier  = getStringResByName("twitter_oauth_verifier");

		// All four values must be non-empty; only handleActivityResult reads the resulting flag,
		// so a missing value stops login at the verifier step.
		if (!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(consumerSecret)
				&& !TextUtils.isEmpty(callbackUrl) && !TextUtils.isEmpty(oAuthVerifier)) {
			isInitialized = true;
		} else {
			Log.e(TAG, "Init failed: consumer parameters not found");
		}
	}

	private void saveTwitterInfo(AccessToken accessToken) {
		long userID = accessToken.getUserId();
		User user;
		try {
			// Fetching the user is a network call; if it throws, nothing is written, so the token,
			// secret and login flag are stored only together with the name.
			user = twitter.showUser(userID);
			String username = user.getName();

			// save access token and username
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);
			// commit writes synchronously, so an isLogged call that follows sees the new flag;
			// this runs inside doInBackground, off the UI thread.
			e.commit();
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}
	}

}
