/*
 * Hosts the game engine's activity and serves as the Java-side bridge that native code calls for
 * device facts, system intents, scheduled local notifications and Appsee analytics. onCreate
 * gathers one-time values into fields (screen diagonal, phone flag, free memory, user agent,
 * version, developer mode), which the getters then return unchanged. Appsee and HockeyApp features
 * switch on only when their id string resources exist in the package. Calls that start activities
 * or touch system services are posted to the main looper through mMainThreadHandler, so onCreate
 * must run before them. Calls carrying data into the engine are queued with runOnGLThread to the
 * native side.
 */
package com.quaravex.lib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.appsee.Appsee;
import com.selmelia.Tools.MAndroidFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;

public class MEngineActivity extends Cocos2dxActivity{
  private static final String TAG = "MEngineActivity";
  /**
   * Implemented in the native library; takes this activity instance as its argument.
   */
  protected static native void nativeMEngineActivityInit(MEngineActivity aInstance);
  protected static native void nativeMEngineActivityKill();

  /**
   * Diagonal threshold in inches: setScreenMagnitude treats a screen under 8.0 as a phone and 8.0
   * or more as a tablet.
   */
  private static final int MAGIC_PHONE_TABLET_LINE = 8;
  public boolean mIsPhoneDevice = false;
  public Handler mMainThreadHandler;
  public String mObbFullPathName;
  public float mScreenMagnitude;

  /**
   * Free memory in MiB, captured once in onCreate; stays -1 until then.
   */
  public int availMemory = -1;

  public StringBuilder mUserAgent = new StringBuilder();
  public String mVersionName;
  public boolean mDeveloperMode = false;

  /**
   * Name of the preferences file that maps each caller-supplied notification key to the integer id
   * used as the PendingIntent request code.
   */
  private static final String LOCAL_NOTIF_PREF_IDS = "LOCAL_NOTIF_PREF_IDS";
  /**
   * Name of the preferences file that maps each notification key to the text stored when its id
   * was first assigned.
   */
  private static final String LOCAL_NOTIF_PREF_TEXT = "LOCAL_NOTIF_PREF_TEXT";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Runs before super.onCreate, so the screen diagonal and phone flag are already set when the
    // superclass's creation runs.
    setScreenMagnitude();
    ChangeOrientation();
    super.onCreate(savedInstanceState);
    mMainThreadHandler = new Handler(Looper.getMainLooper());
    // With no extras, getExtras() returns null and the caught exception leaves mObbFullPathName
    // null.
    try {
      mObbFullPathName = getIntent().getExtras().getString("KD_OBB_PATH");
    } catch (NullPointerException e) {         
    }
    
    
    ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    // availMem is in bytes; dividing by 1048576 gives whole MiB, e.g. 1572864000 bytes becomes
    // 1500.
    availMemory = (int)(memInfo.availMem/1048576L);
    mUserAgent.append(System.getProperty("http.agent"));

    try {
      mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      mVersionName = "";
    }
    Log.v(TAG, "Application version: "+mVersionName);

    // Developer mode is read from an optional bool resource; without it the field keeps its false
    // default.
    int dev_mode_resId = getResources().getIdentifier("developer_mode", "bool", getPackageName());
    if (dev_mode_resId != 0) {
      mDeveloperMode = getResources().getBoolean(dev_mode_resId);
      Log.v(TAG, "Developer Mode: "+mDeveloperMode);
    }

    int appsee_resId = getResources().getIdentifier("appsee_id", "string", getPackageName());
    if (appsee_resId != 0) {
      mAppseeEnabled = true;
      Appsee.start(getResources().getString(appsee_resId));
    }

    // Native crash reporting is enabled only when a hockeyapp_id string resource exists.
    hockeyapp_resId = getResources().getIdentifier("hockeyapp_id", "string", getPackageName());
    // loadFromContext must run first because it fills Constants.FILES_PATH, the directory the
    // native breakpad setup is given for writing dumps.
    if (hockeyapp_resId != 0) {
        mHockeyAppEnabled = true;
        net.hockeyapp.android.Constants.loadFromContext(this);
        setUpBreakpad(net.hockeyapp.android.Constants.FILES_PATH);
        NativeCrashManager.handleDumpFiles(this, getResources().getString(hockeyapp_resId));
    }
  }

  /**
   * These initializers run at construction, before onCreate sets them from the resources.
   */
  private boolean mAppseeEnabled = false;
  private boolean mHockeyAppEnabled = false;
  private int hockeyapp_resId = 0;
  
  @Override
  public void onResume()
  {
    super.onResume();
    // CrashManager is registered on every resume, and the listener makes it upload crash reports
    // without asking the user.
    if (mHockeyAppEnabled) {
        CrashManager.register(this, getResources().getString(hockeyapp_resId), new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }
  }

  /**
   * Computes the physical diagonal in inches from pixel size and dpi, then sets the phone flag by
   * comparing it with MAGIC_PHONE_TABLET_LINE.
   */
  private void setScreenMagnitude()
  {
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics ();
    display.getMetrics(outMetrics);

    // since SDK_INT = 1;
    int widthPixels = outMetrics.widthPixels;
    // Below API 14 neither branch runs, so these metrics values, which leave out the status and
    // navigation bars, are used as they are.
    int heightPixels = outMetrics.heightPixels;


    // includes window decorations (statusbar bar/menu bar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    try {
      // Reflection calls the raw-size methods, which count the system bars; any failure keeps the
      // metrics values.
      widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
      heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
    } catch (Exception ignored) {
    }

    // includes window decorations (statusbar bar/menu bar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    try {
      // From API 17 getRealSize reports the full physical display size, again falling back
      // silently on failure.
      Point realSize = new Point();
      Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
      widthPixels = realSize.x;
      heightPixels = realSize.y;
    } catch (Exception ignored) {
    }

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);

    // Pixels divided by dots per inch give inches on each axis; the int-by-float division keeps
    // the fraction.
    double x = Math.pow(widthPixels/dm.xdpi,2);
    double y = Math.pow(heightPixels/dm.ydpi,2);

    // Rounds to one decimal. Example: 1920x1080 at 441 dpi gives sqrt(18.955 + 5.998) = 4.995,
    // which rounds to 5.0, so the device counts as a phone.
    mScreenMagnitude = (float)(Math.round(Math.sqrt(x+y)*10.0) / 10.0);

    mIsPhoneDevice = mScreenMagnitude < MAGIC_PHONE_TABLET_LINE;
    Log.d(TAG, "IsPhone : " + mIsPhoneDevice);
    Log.d(TAG, "Screen inches : " + mScreenMagnitude);                                          

  }

  /**
   * Gives native code the file descriptor, start offset and length of an asset inside the package,
   * so it can read the bytes directly; returns null when openFd fails, such as for a missing asset
   * or one stored compressed.
   */
  public MAndroidFile OpenAndroidFile(String pFileName)
  {
    MAndroidFile tfile;
    try
    {
      AssetFileDescriptor afd = getAssets().openFd(pFileName);
      tfile = new MAndroidFile();
      tfile.fd = afd.getFileDescriptor();
      tfile.nStartOffset = afd.getStartOffset();
      tfile.nLength = afd.getLength();
    }
    catch (IOException e)
    {
      tfile = null;
    }
    return tfile;
  }

  public String GetObbFullPathName()
  {
    return mObbFullPathName;
  }

  // Get a human-friendly device name
  public String GetDeviceName() {
    // The check is case-sensitive. Example: manufacturer "acme" with model "acme X1" gives "Acme
    // X1", and with model "X1" gives "Acme X1" as well.
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer))
    {
      return capitalize(model);
    }
    else
    {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Uppercases only the first character and leaves the rest as it is; null or empty input gives an
   * empty string.
   */
  private String capitalize(String s)
  {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first))
    {
      return s;
    }
    else
    {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * Looks up a string resource by name at run time; a name with no resource yields an empty string
   * instead of an error.
   */
  public String GetBundleString(String stringKey) {
    String result = "";
    int resId = getResources().getIdentifier(stringKey, "string", getPackageName());
    if (resId != 0) {
      result = getResources().getString(resId);
    }
    return result;
  }

  public float GetScreenMagnitude()
  {
    return mScreenMagnitude;
  }

  public String GetAndroidId()
  {
    // A null id is turned into an empty string, so callers never get null.
    String id = OpenUDID_manager.getOpenUDID();
    if(id == null) id = "";
    return id;
  }

  /**
   * Reads only the first line of /proc/meminfo, whose second token is a kB count. Example:
   * "MemTotal: 2048000 kB" splits into three tokens and gives 2048000 / 1024 = 2000 MiB. An
   * IOException yields -1.
   */
  public int getTotalMemory() {
    String memInfoPath = "/proc/meminfo";
    String firstLine="";
    String[] tokens;
    int initial_memory;
    try
    {
      FileReader fileReader = new FileReader(memInfoPath);
      BufferedReader reader = new BufferedReader(fileReader, 8192);
      firstLine=reader.readLine();//meminfo
      tokens=firstLine.split("\\s+");
      for(String num : tokens){
        // Logs every token under the whole line as its tag.
        Log.i(firstLine, num + "\t");
      }
      initial_memory=Integer.valueOf(tokens[1]).intValue()/1024;
      reader.close();
    }
    catch (IOException e)
    {
      initial_memory = -1;
    }
    return initial_memory;
  }

  public int getAvailableMemory() {
    return availMemory;
  }

  public boolean IsPhoneDevice()
  {
    return mIsPhoneDevice;
  }

  public static boolean IsFireTV() {
    // Needs both the model prefix and an exact manufacturer match.
    return Build.MODEL.startsWith("AFT") && Build.MANUFACTURER.equals("Amazon");
  }

  public boolean IsInternet()
  {
    boolean is_internet = false;
    ConnectivityManager cm =
    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 

    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // Counts a connecting network as available too; it reports only the interface state, not
    // whether a server can be reached.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
        is_internet = true;
    }
    return is_internet;
  }

  public void LoginToGoogle()
  {
    // Opens this app's store listing. The market scheme is tried first, and the web URL serves as
    // the fallback when nothing handles that scheme.
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        String appName = getPackageName();
        try
        {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
      }
    });
  }

  public void OpenUrl(final String pUrl)
  {
    // Posted to the main looper so native code can call it from any thread.
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Uri uri = Uri.parse(pUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
  }

  public int GetGMTOffset()
  {
    TimeZone tz = TimeZone.getDefault();
    Date now = new Date();
    // Offset in seconds for the current instant, daylight saving included; e.g. UTC+5:30 returns
    // 19800.
    return tz.getOffset(now.getTime()) / 1000;
  }

  /**
   * Schedules an exact-time broadcast to the app's NotifBroadcast class pTimer seconds from now
   * under the key pId. It does nothing when that class is absent.
   */
  public void LocalNotifSend(final String pText, final String pId, final double pTimer)
  {
      final MEngineActivity activity = this; 
      mMainThreadHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
            Class notif_cls = null;
            try
            {
                // The receiver class is found by reflection from the package name, so these
                // notification methods work only in packages that define it.
                notif_cls = Class.forName(getPackageName()+".NotifBroadcast");
            } catch(ClassNotFoundException e) {}

            if ( notif_cls == null )
                return;
            
            SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);
            int tId = settings.getInt(pId, -1);
            // A new key gets the smallest non-negative id not yet stored. Example: stored ids 0, 1
            // and 3 make candidates 0 and 1 fail and pick 2. Known keys keep their id.
            if ( tId == -1 )
            {
                boolean tfind = false;
                int tcand_id = -1;
                while ( !tfind )
                {
                    boolean texist = false;
                    
                    tcand_id++;
                    Map<String,?> keys = settings.getAll();
                    if ( keys != null )
                    {
                        for(Map.Entry<String,?> entry : keys.entrySet()) {
                            // Every value in this file is written with putInt, so the cast holds.
                            Integer id = (Integer)entry.getValue();
                            if ( id.intValue() == tcand_id )
                                texist = true;
                        }
                    }
                    if ( ! texist )
                    {
                        tId = tcand_id;
                        tfind = true;
                    }
                }
                
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(pId, tId);
                editor.commit();
                
                // Text is saved only when the id is first assigned; later sends for the same key
                // put the new text in the intent but leave the stored text unchanged.
                SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor_text = settings_text.edit();
                editor_text.putString(pId, pText);
                editor_text.commit();
            }
            
            // The cast binds before the multiply, so fractions of a second are dropped: 2.7
            // becomes 2000 ms.
            long tmilli = (long)pTimer*1000;        
            
            Intent intent = new Intent(activity, notif_cls);
            intent.putExtra("notif_id", tId);
            intent.putExtra("notif_text", pText);
            try
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Using the stable id as request code with FLAG_UPDATE_CURRENT yields the same
                // PendingIntent on a resend, so AlarmManager replaces that key's earlier alarm
                // rather than adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+tmilli, pendingIntent);
            } catch (SecurityException e) {}
        }
    });
  }

  /**
   * Rebuilds the PendingIntent that LocalNotifSend made for pId (same receiver class and request
   * code) so it can be cancelled. The id stays stored, so the key keeps the same id if it is sent
   * again.
   */
  public void LocalNotifCancel(final String pId)
  {
    final MEngineActivity activity = this; 
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Class notif_cls = null;
        try
        {
            notif_cls = Class.forName(getPackageName()+".NotifBroadcast");
        } catch(ClassNotFoundException e) {}

        if ( notif_cls == null )
            return;
            
        SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);
        int tId = settings.getInt(pId, -1);
        // An unknown key has no alarm to cancel.
        if ( tId == -1 )
            return;
            
        Intent intent = new Intent(activity, notif_cls);
        intent.putExtra("notif_id", tId);
        SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
        intent.putExtra("notif_text", settings_text.getString(pId, ""));
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the PendingIntent invalidates it, and am.cancel also removes any alarm
        // registered with it.
        pendingIntent.cancel();
        am.cancel(pendingIntent);
        return;
      }
    });
  }

  /**
   * Applies the same cancellation to every key in the id file; the stored entries stay, as in
   * LocalNotifCancel.
   */
  public void LocalNotifCancelAll()
  {
    final MEngineActivity activity = this; 
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Class notif_cls = null;
        try
        {
            notif_cls = Class.forName(getPackageName()+".NotifBroadcast");
        } catch(ClassNotFoundException e) {}

        if ( notif_cls == null )
            return;
            
        SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, Context.MODE_PRIVATE);
        Map<String,?> keys = settings.getAll();
        if ( keys != null )
        {
            for(Map.Entry<String,?> entry : keys.entrySet()) {
                Integer tId = (Integer)entry.getValue();
                Intent intent = new Intent(activity, notif_cls);
                intent.putExtra("notif_id", tId);
                SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, Context.MODE_PRIVATE);
                intent.putExtra("notif_text", settings_text.getString(entry.getKey(), ""));
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.cancel();
                am.cancel(pendingIntent);
            }
        }
        
        return;
      }
    });
  }

  public void ClearBadges()
  {
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app currently shows, not only ones from local alarms.
        nm.cancelAll();
      }
    });
  }

  public String GetUserAgent() {
    return mUserAgent.toString();
  }

  public String GetAppVersion() {
      return mVersionName;
  }
  
  public boolean GetDeveloperMode() {
      return mDeveloperMode;
  }
  
  public boolean IsHeadTracking()
  {
	  // True only on devices declaring this system feature.
	  return getPackageManager().hasSystemFeature("com.amazon.software.headtracking");
  }

  public void SendEmail(final String addressTo, final String subject, final String message)
  {
    mMainThreadHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{addressTo});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        try
        {
          // The chooser lets the user pick a mail app; when none can handle the intent, the
          // exception is swallowed and nothing is shown.
          startActivity(Intent.createChooser(i, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex)
        {

        }
      }
    });
  }

  public void AppseeEvent(final String pEvent, final String pParam) {
    // Does nothing unless onCreate found an appsee_id resource and started Appsee.
    if ( mAppseeEnabled )
    {
      mMainThreadHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Log.v("Appsee", pEvent+": "+pParam);
          // A parameter equal to "nil", in any case, means the event is sent without a parameter
          // map.
          if ( pParam.equalsIgnoreCase("nil") )
          {
            Appsee.addEvent(pEvent);
          }
          else
          {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("param", pParam);
            Appsee.addEvent(pEvent,map);
          }
        }
      });
    }
  }
  
  public void AppseeScreen(final String pScreen) {
    if ( mAppseeEnabled )
    {
      mMainThreadHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Log.v("Appsee Screen", pScreen);
          Appsee.startScreen(pScreen);
        }
      });
    }
  }
  
  public void AppseeUserId(final String pId) {
    if ( mAppseeEnabled )
    {
      mMainThreadHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Log.v("Appsee UserId", pId);
          Appsee.setUserId(pId);
        }
      });
    }
  }
  
  /**
   * These three calls run on the caller's thread, not the main looper, and pass the superclass's
   * GL surface view to Appsee.
   */
  public void AppseeOnGLSurfaceChanged(int pWidth, int pHeight) {
    if ( mAppseeEnabled )
    {
      Appsee.onGLSurfaceChanged(mGLSurfaceView, pWidth, pHeight);
    }
  }

  public void AppseeOnBeginRenderLoop() {
    if ( mAppseeEnabled )
    {
      Appsee.onBeginRenderLoop();
    }
  }
  
  public void AppseeAppendGLFrame() {
    if ( mAppseeEnabled )
    {
      Appsee.appendGLFrame();
    }
  }

  public boolean AppseeEnabled() {
    return mAppseeEnabled;
  }
  
  /**
   * Fixed at landscape here; FlipBackBuffer uses it to decide which surface shapes may be shown.
   */
  public boolean IsGameOrientationLandscape()
  {
    return true;
  }

  public void SetRequestPurchaseData(final String pMessage, final String pData)
  {
      // Queued on the GL thread so the native engine gets the data on its render thread rather
      // than the caller's.
      runOnGLThread(new Runnable()
      {
          @Override
          public void run()
          {
              nativeSetRequestPurchaseData(pMessage, pData);
          }
      });
  }

  public void SetProductDetailsData(final String pMessage)
  {
      runOnGLThread(new Runnable()
      {
          @Override
          public void run()
          {
              nativeSetProductDetailsData(pMessage);
          }
      });
  }

  public void FacebookMessage(final String pMessage)
  {
      runOnGLThread(new Runnable()
      {
          @Override
          public void run()
          {
              nativeFacebookMessage(pMessage);
          }
      });
  }

  public void SwrveMessage(final String pMessage)
  {
      runOnGLThread(new Runnable()
      {
          @Override
          public void run()
          {
              nativeSwrveMessage(pMessage);
          }
      });
  }

  /**
   * Axis values are passed unchanged to native code on the GL thread.
   */
  public void handleJoystickMotionEvent(final float axis_x, final float axis_y, final float axis_z, final float axis_rz, final float axis_brake, final float axis_gas)
  {
	  runOnGLThread(new Runnable()
	  {
		  @Override
		  public void run()
		  {
			  nativeHandleJoystickMotionEvent(axis_x, axis_y, axis_z, axis_rz, axis_brake, axis_gas);
		  }
	  });
  }

  public void handleJoystickKeyEvent(final int keycode, final boolean down)
  {
	  runOnGLThread(new Runnable()
	  {
		  @Override
		  public void run()
		  {
			  nativeHandleJoystickKeyEvent(keycode, down);
		  }
	  });
  }

  public void handleHeadTrackingEvent(final float x, final float y, final float z)
  {
	  runOnGLThread(new Runnable()
	  {
		  @Override
		  public void run()
		  {
			  nativeHandleHeadTrackingEvent(x, y, z);
		  }
	  });
  }

  /**
   * Swaps the EGL buffers directly from this call, but only while the surface is not paused.
   */
  public void FlipBackBuffer()
  {
	  if (! mGLSurfaceView.mPaused.get()) {
		  int tw = mGLSurfaceView.mCocos2dxRenderer.mWidthChanged;
		  int th = mGLSurfaceView.mCocos2dxRenderer.mHeightChanged;

		  boolean islandscape = IsGameOrientationLandscape();

		  // Skips the swap while the surface size is transposed against the game orientation. With
		  // landscape fixed, 1920x1080 swaps and 1080x1920 does not.
		  if( (!islandscape && tw<=th) || (islandscape && tw>=th) )
		     mGLSurfaceView.mGLThread.mEglHelper.swap();
	  }
  }

  private static native void nativeSetRequestPurchaseData(final String pMessage, final String pData);
  private static native void nativeSetProductDetailsData(final String pMessage);
  private static native void nativeFacebookMessage(final String pMessage);
  private static native void nativeSwrveMessage(final String pMessage);
  private static native void nativeHandleJoystickMotionEvent(final float axis_x, final float axis_y, final float axis_z, final float axis_rz, final float axis_brake, final float axis_gas);
  private static native void nativeHandleJoystickKeyEvent(final int keycode, final boolean down);
  private static native void nativeHandleHeadTrackingEvent(final float x, final float y, final float z);
  /**
   * Called from onCreate with HockeyApp's files path, where native crash dumps are written.
   */
  private native void setUpBreakpad(final String filesPath);
}
