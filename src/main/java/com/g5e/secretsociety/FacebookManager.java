package com.g5e.secretsociety;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Drives the Facebook session for MyActivity and reports every result back as a string through
 * FacebookMessage. Results of requests and dialogs arrive later in callbacks.
 */
public class FacebookManager
{
	// Handle to context caller
	private MyActivity mContext = null;
	// Log tag
	private static final String TAG = "FacebookFanager";

	// Flags
	boolean mLoginig = false;
	boolean mLoginWithUI = false;
	boolean skipFeedDialog = false;

	// Storage Bundles
	Bundle mPostingData; 
	Bundle mRequestingData;

	// Constructor
	FacebookManager(MyActivity context)
	{
		mContext = context;
	}

	/*
	* Activity callbacks to handle Facebook properly.
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			// Needed for a login started with UI to finish. Without it the status callbacks never
			// see the final state.
			session.onActivityResult(mContext, requestCode, resultCode, data);
		} 
	}

	/*
	 * Try to open active session o login with UI
	 * 
	 * @param 	withNo  : indicates login with or without UI
	 * @return 	none
	 */
	public void Login(String withNo)
	{
		// Mark flags
		if( !mLoginig )
		{	
			// Guards against overlapping logins. It is released by the login callback on a final
			// opened or closed state, by a null session below, or by Logout.
			mLoginig = true;
			mLoginWithUI = true;
			// Any value other than "WithNo" (any case) means login with UI. withNo must not be
			// null.
			if( withNo.equalsIgnoreCase("WithNo") )
				mLoginWithUI = false;

			if(!mLoginWithUI)
			{
				Session session = Session.openActiveSession(mContext, false, mSessionLoginCallback);

				// A null session means none could be opened without UI, so the flag is released
				// and the caller is told NOT_LOGGED.
				if (session == null) 
				{
					mLoginig = false;  
					mContext.FacebookMessage("NOT_LOGGED");
				}
			}
			else
			{
				Session session; 
				session = new Session.Builder(mContext).build();
				// Made active before openForRead so onActivityResult forwards the login UI result
				// to this session.
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(mContext).setPermissions(Arrays.asList("email", "public_profile", "user_friends")).setCallback(mSessionLoginCallback));
			}
		}
	}

	/*
	 * Closes active session and clears all permission
	 * 
	 * @return 	    : none
	 */
	public void Logout()
	{ 
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} 
		else
		{
			// With no active session, one is created and made active so the stored token can still
			// be cleared.
			session = new Session(mContext);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}

		// Sent whatever state the session was in.
		mContext.FacebookMessage("LOGOUTED");
		mLoginig = false;
	}

	/*
	 * Request about Account Information like name, id, picture, birthday, sex etc.
	 * Result string pass to caller
	 * 
	 * @return 	    : none
	 */
	public void GetAccountInfo() 
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Bundle params = new Bundle();
			params.putString("fields", "id, name, picture.type(large), birthday, gender");

			new Request(session, "me", params, null , new Request.Callback() 
			{
				public void onCompleted(Response response) 
				{
					// Get user info object
					GraphUser user = response.getGraphObjectAs(GraphUser.class);
					// On a failed request no message is sent, so the caller gets no reply.
					if(user != null)
					{
						mContext.FacebookMessage("FB_INFO_NAME " + user.getName());
						mContext.FacebookMessage("FB_INFO_UID " + user.getId());
						try {
							// The picture field is sent as JSON text, not a plain URL.
							mContext.FacebookMessage("FB_INFO_PIC " + user.getInnerJSONObject().getString("picture") );
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
						mContext.FacebookMessage("FB_INFO_NICKNAME " + user.getUsername());
						mContext.FacebookMessage("FB_INFO_BIRTHDAY " + user.getBirthday());
						
						// Stays empty when the response has no gender field.
						String sGender = "";
						try {
							sGender = user.getInnerJSONObject().getString("gender");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mContext.FacebookMessage("FB_INFO_SEX " + sGender);
					}
				}
			}).executeAsync();
		}
	}

	/*
	 * Get list (JSON dictionary) of friends with information like name, id, picture, sex etc. 
	 * Result string will pass to caller or none, if there are any friends.
	 * 
	 * @return 	    : none
	 */
	public void GetFriends(boolean idOnly)
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Bundle params = new Bundle();
			if( idOnly )
				params.putString("fields", "id, installed");
			else
				params.putString("fields", "id, name, picture.type(large), birthday, gender, installed");

			new Request(session, "me/friends", params,null, new Request.Callback() 
			{
				public void onCompleted(Response response)
				{
					// Parse friends list
					List<GraphUser> users = typedListFromResponse(response, GraphUser.class);

					// On error or missing data nothing is sent. No friends gives {"data":[]}.
					if(users != null)
					{
						JSONArray jsonArray = new JSONArray();
						//  Iterate through all friends and put it to JSON object
						for (GraphUser friend : users)
						{
							jsonArray.put( friend.getInnerJSONObject() );
						}

						JSONObject jObject = new JSONObject();
						try {
							jObject.put("data", jsonArray);
						} catch (Exception e) {
						}

						mContext.FacebookMessage("FB_FRIEND " + jObject.toString() );
					}
				}
			}).executeAsync();
		}
	}


	/*
	 * Get list (JSON dictionary) of friends with information that are not using the app
	 * 
	 * @return 	    : none
	 */
	public void GetInvitablesFriends()
	{
		// Request dictionary of friends with information.
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened())
			return;

		Request request = Request.newGraphPathRequest(session,"me/invitable_friends",new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				// Request object with invitable friends
				if(response.getError() == null)
				{		
					// On error no FB_INVITE message is sent.
					mContext.FacebookMessage("FB_INVITE " + response.getGraphObject().getInnerJSONObject().toString() );
				}

			}
		});
		// Execute request asynchronously
		request.executeAsync();
	}


	/*
	 * Share link on Facebook wall.
	 * 
	 */
	public void SendToWall(String fbLink, String fbTitle, String fbIconPath,String fbStatus, String fbDescription, String fbCaption, String fbRedirect)
	{
		// Check active session
		Session session = Session.getActiveSession();

		//There are any previous session
		if(session != null)
		{
			try 
			{
				// The actions parameter is a JSON object text holding fbRedirect as name and
				// fbLink as link.
				JSONStringer jsonLike = new JSONStringer()
				.object()
				.key("name").value(fbRedirect)
				.key("link").value(fbLink)
				.endObject();  
				String sAction = jsonLike.toString();

				String Description = "Learn more, read reviews and download The Secret Society\u00ae - Hidden Mystery for Android by Sample Studio on the Google Play.";

				// Building values for posting
				mPostingData = new Bundle();
				mPostingData.putString("link", fbLink); 
				mPostingData.putString("name", fbTitle); 
				mPostingData.putString("caption", fbCaption); 
				mPostingData.putString("description", Description);  
				mPostingData.putString("picture",  fbIconPath); 
				mPostingData.putString("actions", sAction);

			} 
			catch (JSONException e)
			{
			}



			// Cleared before opening the session so the posting callback shows the dialog for this
			// post. The dialog reads the bundle built above.
			skipFeedDialog = false;			
			// Opens the cached session without UI. The feed dialog is started from the posting
			// callback only when the session is open. With no active session, nothing is posted.
			Session.openActiveSession(mContext, false, mSessionPostingCallback);

		}

		Log.d(TAG, "Sendtowall "+fbTitle);
	}

	/*
	 * Starts Feed Dialog. Parameter in mPostingData is used when Feed Dialog is called
	 * 
	 * @return 	    : none
	 */
	void FeedDialog()
	{

		WebDialog mFeedDialog  = new WebDialog.FeedDialogBuilder(mContext, Session.getActiveSession(), mPostingData)
		.build();  

		mFeedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() 
		{
			public void onComplete(Bundle values, FacebookException error)
			{
				if (error == null) 
				{
					// check vals to get response
					final String postId = values.getString("post_id");
					// Only a returned post_id counts as success. A cancel and any other error both
					// report FB_DIALOG_ERROR.
					if (postId != null) 
					{
						mContext.FacebookMessage("FB_DIALOG_SUCCESS");
					} 
					else 
					{
						mContext.FacebookMessage("FB_DIALOG_ERROR");
					}
				} 
				else if (error instanceof FacebookOperationCanceledException) 
				{	
					mContext.FacebookMessage("FB_DIALOG_ERROR");
				} 
				else 
				{       
					mContext.FacebookMessage("FB_DIALOG_ERROR");
				}               
			}

		});

		Log.d(TAG, "FeedDialog");

		// Set once the dialog is shown, so further opened callbacks from the same session do not
		// open a second feed dialog. SendToWall resets it.
		skipFeedDialog = true;
		Window window = mFeedDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mFeedDialog.show();
	}

	/*
	 * Starts Request Dialog on selected friends IDs. 
	 * 
	 * @param 	titleStr  : Title through request dialog
	 * @param 	mesStr	  : Message through request dialog
	 * @param 	ids		  : Resipient's ids to send message delimited with ","
	 * @return 	        : none
	 */
	public void RequestToFriends(String titleStr, String mesStr, String ids)
	{
		// Check session to send and valid recipients
		Session session = Session.getActiveSession();
		if ((session == null) || ids.isEmpty())
			return;

		// Set storage recipient ids and app request parameters 
		mRequestingData = new Bundle();
		mRequestingData.putString("title", titleStr);
		mRequestingData.putString("message", mesStr);

		int idsLength = ids.length();
		// Only one trailing comma is removed, e.g. "12,34," becomes "12,34". ids must not be null.
		if(ids.substring(idsLength-1).equals(","))
			ids = ids.substring(0, idsLength-1);
		mRequestingData.putString("to", ids);
		mRequestingData.putString("frictionless", "1");

		Session.openActiveSession(mContext, false, mSessionRequestingCallback);
	}

	/*
	 * Checks whether all recipients already got app requests before and shows the
	 * Request app dialog; if they all did, the dialog is hidden.
	 * 
	 * @param 	mRData  : Request parameters with recipient IDs under "to"
	 * @return 	        : none
	 */
	void CheckResipients(Bundle mRData)
	{
		// Recipient ids 
		String[] checkids = mRData.getString("to").split(",");;

		// Check existing session
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Request request = Request.newGraphPathRequest(session,"me/apprequestformerrecipients",new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					// Request object with invited friends
					Boolean globFlag = false;
					try 
					{
						// A failed request has no graph object and is handled as a reply that does not parse.
						if (response.getGraphObject() == null)
							throw new JSONException("no former recipients");
						JSONObject jObject = response.getGraphObject().getInnerJSONObject();

						// Getting JSON object from response
						JSONArray Allowfriends = jObject.getJSONArray("data");
						// Create string array with allowed ids
						String[] allowedId = new String[Allowfriends.length()];
						// Every id in "to" must appear among the former recipients for globFlag to
						// stay true. For example, "1,2" against former recipients 1, 2 and 3 gives
						// true, and against only 1 gives false. If the response fails to parse
						// before this point, globFlag stays false and the dialog stays visible.
						for(int i = 0, length = allowedId.length; i < length; i++) 
						{
							JSONObject job = Allowfriends.getJSONObject(i);
							allowedId[i] = job.getString("recipient_id");
						}


						globFlag = true;
						Boolean key = false;
						for(int i = 0, length = checkids.length; i < length && globFlag; i++)
						{
							key = false;
							for(int j = 0, length1 = allowedId.length; j < length1 && !key; j++)
							{
								if( checkids[i].equals( allowedId[j] ) )
									key = true;
							}
							globFlag = key;
						}
					} 
					catch (JSONException e)
					{ } 

					// Start up Request app dialog internally
					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(mContext,Session.getActiveSession(), mRequestingData))
					.setOnCompleteListener(new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete(Bundle values, FacebookException error)
						{
							if (error != null)
							{
								if (error instanceof FacebookOperationCanceledException) 
								{
									mContext.FacebookMessage("FB_NOTIF_CANCEL");
								} 
								else
								{
									mContext.FacebookMessage("FB_NOTIF_ERROR");
								}
							} else
							{
								// Check result
								final String requestId = values.getString("request");
								// A completed dialog without a request id is reported as a cancel.
								if (requestId != null) 
								{
									mContext.FacebookMessage("FB_NOTIF_SUCCESS");
								} 
								else 
								{
									mContext.FacebookMessage("FB_NOTIF_CANCEL");
								}
							}
						}
					})
					.build();
					// Make dialog full screen
					requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					// The dialog is shown in every case. When every recipient already got a
					// request, it is hidden right after show().
					requestsDialog.show();

					if(globFlag)
					{
						requestsDialog.hide();
						requestsDialog.isSpninnerHide = true;
					}
				}
			});
			// Execute request asynchronously
			request.executeAsync();
		}
	}

	/*
	 * Start Request Dialog on selected friends IDs. 
	 * 
	 * @return 	        : none
	 */
	void RequestDialog()
	{
		CheckResipients(mRequestingData);
	}

	/*
	 * Used to get array requested data 
	 * 
	 */
	private static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz)
	{
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult == null)
			return null;
		GraphObjectList<GraphObject> data = multiResult.getData();
		return data != null ? data.castToListOf(clazz) : null;
	}

	// Login status callback
	Session.StatusCallback mSessionLoginCallback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			if (session.isOpened())
			{
				// LOGGED_WITH_UI is always sent before LOGGED.
				if( mLoginWithUI )
				{
					mContext.FacebookMessage("LOGGED_WITH_UI");
				}
				Log.v(TAG, "Logining isOpened");
				mContext.FacebookMessage("LOGGED");
			}
			else if (session.isClosed()) 
			{
				Log.v(TAG, "Logining isClosed");
				mContext.FacebookMessage("NOT_LOGGED");
			}

			// Intermediate states such as opening keep the login flag set.
			if (session.isOpened() || session.isClosed()) 
			{   
				mLoginig = false;  
			}
		}
	};

	// Posting status callback
	Session.StatusCallback mSessionPostingCallback = new Session.StatusCallback() 
	{
		public void call(Session session, SessionState state, Exception exception) 
		{
			if (session.isOpened())
			{
				Log.v(TAG, "Posting isOpened");
				mContext.FacebookMessage("LOGGED");
				if( !skipFeedDialog )
					FeedDialog();
			}
			else if (session.isClosed()) 
			{
				Log.v(TAG, "Posting isClosed");
				mContext.FacebookMessage("NOT_LOGGED");
			}
		}
	};

	// Requesting status callback
	Session.StatusCallback mSessionRequestingCallback = new Session.StatusCallback() 
	{
		public void call(Session session, SessionState state, Exception exception) 
		{
			if (session.isOpened())
			{
				Log.v(TAG, "Requesting isOpened");
				mContext.FacebookMessage("LOGGED");
				// Every opened callback starts the recipient check and request dialog again.
				RequestDialog();
			}
			else if (session.isClosed())
			{
				Log.v(TAG, "Requesting isClosed");
				mContext.FacebookMessage("NOT_LOGGED");
			}
		}
	};

};
