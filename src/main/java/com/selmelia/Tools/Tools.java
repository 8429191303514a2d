/*
 * Static bridge between game code and the Android activity kept in sContext: once init stores the
 * activity, callers on any thread request Facebook, Twitter, Google Play Games, store, URL and
 * splash-screen actions, most of which are posted to the activity's main-thread handler and run
 * later. FacebookMessage goes the other way, queuing a native callback on the GL thread. Device
 * queries such as time-zone offset, connectivity, accounts and screen scale return at once. Local
 * notifications share two private preference files keyed by the caller's notification name, one
 * mapping it to an integer alarm id and one to its text.
 */
package com.selmelia.Tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.g5e.secretsociety.MyActivity;
import com.g5e.secretsociety.NotifBroadcast;
import com.g5e.secretsociety.OpenUDID_manager;
import com.g5e.secretsociety.TwitterSendDialog;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class Tools 
{
    public static MAndroidFile OpenAndroidFile(String path)
    {
        return null;
    }
    
// SOCIAL FACEBOOK    
    
	public static void FacebookLogin(final String pDefaultNo) 
	{
		// Posting lets callers on a non-UI thread use this; the login starts only when the main
		// looper reaches the runnable, so this returns before any result exists.
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.Login(pDefaultNo);
					}
				}
				); 		
	}
	
	public static void FacebookRequestToFriends(final String pMessage, final String pTitle, final String pCustomData)
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.RequestToFriends(pMessage, pTitle, pCustomData);
					}
				}
				); 		
	}
	
	public static void FacebookGetAccountInfo() 
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.GetAccountInfo();
					}
				}
				); 
	}
	
	public static void FacebookSendToWall(final String link, final String name, final String picture,
										  final String caption, final String description, 
										  final String message, final String actionName)
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.SendToWall(link, name, picture, caption, description, message, actionName);
					}
				}
				); 
	}
	
	public static void FacebookGetFriends(final boolean installed)
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.GetFriends(installed);
					}
				}
				); 
	}
	
	public static void FacebookLogout()
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.mFacebookManager.Logout();
					}
				}
				); 		
	}
	
    public static int GetGMTOffset()
    {
    	// The offset is in milliseconds and includes daylight saving at this moment; dividing
    	// gives seconds, so a UTC+3 zone yields 10800000 / 1000 = 10800.
    	return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }
    
    public static String GetAndroidId()  
    {    
    	String id = OpenUDID_manager.getOpenUDID();
    	// Callers get an empty string instead of null when no id is available.
    	if (id == null)
    		id = "";
    	return id;
    }    
    
    public static boolean IsGoogleAccountLogged()
    {
			//this section checks whether user is signed in to a google account
		    AccountManager accountManager = (AccountManager) sContext.getSystemService(Activity.ACCOUNT_SERVICE);
		    Account[] accounts = accountManager.getAccounts();
		    boolean isGoogleAccountAvailable = false;

		    // The match is case-insensitive and stops at the first hit; with no accounts the loop
		    // never runs and false is returned.
		    for (Account account : accounts) {
		        if (account.type.equalsIgnoreCase("com.google")) {
		            isGoogleAccountAvailable = true;
		            break;
		        }
		    }

		    return isGoogleAccountAvailable;	
    }
    
    public static void LoginToGoogle()
    {
    	sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						        // Opens this app's own store listing, identified by its package
						        // name.
						        String appUrl = sContext.getPackageName();
						        try 
						        {
						                sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appUrl)));
						        } 
						        catch (ActivityNotFoundException anfe) 
						        {					            
						                // Used when no app handles the market scheme, so the
						                // browser shows the web store page instead.
						                sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appUrl)));
						        }    						
					}
				}
			);    	
    }
    
    static public boolean IsInternet()
    {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) 
        {
        	return true;
        }
        return false;
    }
    
    public static String GetUserAgent()
    {
    	return sContext.mUserAgent.toString();
    }
    
    public static void OpenUrl(String url)
    {
        // Copied into a final local so the anonymous Runnable can capture it.
        final String fUrl = url;
        sContext.mMainThreadHandler.post(new Runnable() 
        {
        	public void run () 
        	{
        		Uri uri = Uri.parse(fUrl);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		sContext.startActivity(intent);  		
        	}
        });
    }
    public static void SetProgressBar()
    {
        sContext.mMainThreadHandler.post(new Runnable() 
        {
        	public void run () 
        	{
        		// Setting progress to the bar's maximum shows it as full.
        		sContext.mProgressBar.setProgress(sContext.mProgressBar.getMax());
        	}
        });
    }
    public static void SetContentView() 
    {
        sContext.mMainThreadHandler.post(new Runnable() 
        {
        	public void run () 
        	{
        		// Children are removed before the splash container is detached from the root view,
        		// leaving the rest of the root in place.
        		sContext.mSplashLayout.removeAllViews();
        		sContext.mRootView.removeView(sContext.mSplashLayout);
        	}
        });
    }
    
    public static String GetObbFullPathName()
    {
    	return sContext.mObbFullPathName;
    }
    
    public static float GetScreenMagnitude()
    {
    	return sContext.mScreenMagnitude;
    }
    
    private static native void nativeFacebookMessage(String pMessage);
    
    public static void FacebookMessage(final String pMessage)
    {
    	// The native handler is queued on the GL thread rather than the main thread, so it runs
    	// after this method returns.
    	sContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	nativeFacebookMessage(pMessage);
            }
    	});
    }
    
    
    public static void TwitterLogin()
    {
    	sContext.mMainThreadHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			// Authorization starts only without a stored token, so repeated calls after a
    			// login do nothing.
    			if (!sContext.mTwitter.hasAccessToken())
    			{
    				sContext.mTwitter.authorize();
    			}   			
    		}
    	}); 		
    }
	
	public static void TwitterSendToWall(final String message)
	{
		sContext.mMainThreadHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			// Each call builds and shows a new dialog with the given text.
    			new TwitterSendDialog(sContext, message).show();
    		}
    	}); 		
	}
	
	public static void GameCenterAuthenticate()
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.GPGS_Init();
					}
				}
				); 		
	}
	
	public static boolean GameCenterIsPlayerAuthenticated()
	{
		// Answered synchronously on the caller's thread, unlike the other Game Center calls.
		return sContext.GPGS_IsPlayerAuthenticated();
	}
	
	public static void GameCenterLoadAchievements()
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.GPGS_ShowAchievements();
					}
				}
				); 		
	}
	
	public static void GameCenterReportAchievement(final String achievementID, final float increment)
	{
		sContext.mMainThreadHandler.post(new Runnable() 
				{
					public void run() 
					{
						sContext.GPGS_AchievementProgress(achievementID, increment);
					}
				}
				); 	
	}
	
    public static void sendTag(String key, Object value)
    {
    	MyActivity.sendTag(key, value);
    }
    
    public static void ClearBadges()
    {
	      sContext.mMainThreadHandler.post(new Runnable() 
		      {
		    	  	@Override
		    	  	public void run() 
		    	  	{
		    	  		// cancelAll removes this app's shown notifications; alarms scheduled
		    	  		// through LocalNotifSend remain pending.
		    	  		NotificationManager notificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
		    	  		notificationManager.cancelAll();
		    	  	}
		      }
	      );
    }
    
    /**
     * Name of the preference file mapping each notification name to its integer alarm id.
     */
    static private final String LOCAL_NOTIF_PREF_IDS = "LOCAL_NOTIF_PREF_IDS";
    /**
     * Name of the preference file mapping each notification name to its text.
     */
    static private final String LOCAL_NOTIF_PREF_TEXT = "LOCAL_NOTIF_PREF_TEXT";

    static public void LocalNotifCancelAll()
    {
	      sContext.mMainThreadHandler.post(new Runnable() 
		      {
		    	  	@Override
		    	  	public void run() 
		    	  	{
		    	  	    SharedPreferences sharedPref = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);

		    	  	    Map<String, ?> keys = sharedPref.getAll();
	    			    if (keys != null) 
	    			    {
		    	  	    	for (Map.Entry<String,?> entry : keys.entrySet())
		    	  	    	{
		    	  	    		// The cast holds because LocalNotifSend writes this file only with
		    	  	    		// putInt.
		    	  	    		Integer notif_id = (Integer)entry.getValue(); 
			    	  			
				    	  		Intent intent = new Intent(sContext, NotifBroadcast.class);
				    	  		intent.putExtra("notif_id", notif_id);
				    	  	    SharedPreferences sharedPrefText = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
				    	  	    String text = sharedPrefText.getString(entry.getKey(), "");
				    	  		intent.putExtra("notif_text", text);
				    	  		AlarmManager alarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
				    	  		// The PendingIntent is rebuilt with the same request code and
				    	  		// target component as in LocalNotifSend, which is what lets it
				    	  		// match the scheduled alarm.
				    	  		PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    	  		// Cancelling both the PendingIntent and the alarm removes the
				    	  		// scheduled broadcast.
				    	  		pendingIntent.cancel();
				    	  		alarmManager.cancel(pendingIntent);	    	  				    	  			
		    	  	    	}
		                }
		    	  	}
		      }
	      );
    }
    
    static public void LocalNotifCancel(final String pNotif_id)
    {
	      sContext.mMainThreadHandler.post(new Runnable() 
		      {
		    	  	@Override
		    	  	public void run() 
		    	  	{
		    	  		final SharedPreferences sharedPref = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);
		    	  		// -1 marks a name that was never scheduled, so there is nothing to cancel.
		    	  		final int notif_id_final = sharedPref.getInt(pNotif_id, -1);
		    	  		if ( notif_id_final != -1 )
		    	  		{
			    	  		Intent intent = new Intent(sContext, NotifBroadcast.class);
			    	  		intent.putExtra("notif_id", notif_id_final);
			    	  	    SharedPreferences sharedPrefText = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
			    	  	    String text = sharedPrefText.getString(pNotif_id, "");
			    	  		intent.putExtra("notif_text", text);
			    	  		AlarmManager alarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
			    	  		PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, notif_id_final, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    	  		pendingIntent.cancel();
			    	  		alarmManager.cancel(pendingIntent);
		    	  		}
		    	  	}
		      }
	      );
    }
    
    static public void LocalNotifSend(final String pText, final String pNotif_id ,final double pTimer)
    {
		sContext.mMainThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					final SharedPreferences sharedPref = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);
					// A name already stored keeps its id, so rescheduling replaces its alarm
					// instead of adding a new one; its stored text is not rewritten in that case.
					int notif_id = sharedPref.getInt(pNotif_id, -1);

					if ( notif_id == -1 )
					{
						// pick the lowest id not yet used by a stored notification
						notif_id = -1;
						boolean bIdIsBusy = true;
		  	  			// Counts up from 0 and rescans all stored ids each time until one is free;
		  	  			// with ids {0, 1, 3} stored, 0 and 1 are busy and 2 is chosen.
		  	  			while (bIdIsBusy)
		  	  			{
		  	  				notif_id++;
		  	  				bIdIsBusy = false;
		    	  	  	    Map<String, ?> keys = sharedPref.getAll();
			    			if (keys != null) 
		    			    {
			    	  	    	for (Map.Entry<String,?> entry : keys.entrySet())
			    	  	    	{
			    	  	    		Integer old_notif_id = (Integer)entry.getValue();
			    	  	    		// old_notif_id is unboxed for this comparison, so values are
			    	  	    		// compared rather than references.
			    	  	    		if ( old_notif_id == notif_id )
			    	  	    		{
			    	  	    			bIdIsBusy = true;
			    	  	    		}
			    	  	    	}
		    	  	    	}
		  	  			}
		  	  			SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt(pNotif_id, notif_id);
						// commit writes synchronously, so the new id is visible to a cancel posted
						// right after this runnable.
						editor.commit();

						SharedPreferences sharedPrefText = sContext.getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
						SharedPreferences.Editor editorText = sharedPrefText.edit();
						editorText.putString(pNotif_id, pText);
						editorText.commit();
					}

		  	  		// The cast truncates before scaling, so a timer of 2.7 seconds becomes 2000
		  	  		// ms.
		  	  		long triggerTimeMs = (long)pTimer * 1000;
		  	  		Intent intent = new Intent(sContext, NotifBroadcast.class);
		  	  		intent.putExtra("notif_id", notif_id);
		  	  		intent.putExtra("notif_text", pText);
		  	  		AlarmManager alarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
		  	  		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this id, so the new
		  	  		// text reaches the broadcast.
		  	  		PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, notif_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		  	  		// RTC_WAKEUP counts from wall-clock time and wakes the device when the alarm
		  	  		// fires.
		  	  		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerTimeMs, pendingIntent);		  	  		
				}
		}
	);
    }
    
    public static void init(MyActivity pContext)
    {
    	// Must run before any other method here, since each dereferences sContext.
    	sContext = pContext;
    }
    public static MyActivity sContext = null;
}
