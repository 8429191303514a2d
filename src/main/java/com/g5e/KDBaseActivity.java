/*
 * Base activity that reads its own manifest meta-data, sets up a full-screen window with a splash
 * image, and lazily adds an absolute layout over the content. onCreate switches a fixed landscape
 * or portrait orientation to its sensor variant, removes the title and shows createSplash's view,
 * all before calling super. Subclasses may override createSplash; returning null skips the splash.
 * onDestroy clears the logo view found by its id, which releases its drawable.
 */
package com.g5e;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

class KDBaseActivity extends Activity{
    private AbsoluteLayout absoluteLayout;
    protected final Handler handler = new Handler();

    /**
     * Returns the meta-data value as a string, or null when the activity has no meta-data, the key
     * is absent or the component is not found.
     */
    String getMetaDataString(String name)
    {
        try
        {
            PackageManager pm = this.getPackageManager();
            ActivityInfo activityInfo = pm.getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if(activityInfo.metaData != null)
            {
                Object obj = activityInfo.metaData.get(name);
                if(obj != null)
                {
                    return obj.toString();
                }
                return null;
            }
            return null;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    /**
     * Any failure, including a null or non-numeric value, yields 0, so a stored 0 cannot be told
     * apart from a missing entry.
     */
    int getMetaDataInt(String name)
    {
        int n=0;
        try
        {
            n = Integer.parseInt(getMetaDataString(name));
         }
        catch(Exception e) {}
        return n;
    }

    /**
     * Created on the first call and added over the existing content, filling the frame; later
     * calls return the same layout.
     */
    AbsoluteLayout getAbsoluteLayout()
    {
        if(absoluteLayout==null)
        {
            absoluteLayout = new AbsoluteLayout(this);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL);
            addContentView( absoluteLayout, frameParams);
        }
        return absoluteLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View splash=createSplash();
        if(splash!=null)
        {
            setContentView(splash);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The drawable id doubles as the view id, matching the setId call in createSplash.
        ImageView logo = findViewById(R.drawable.logo);
        if(logo!=null)
            logo.setImageDrawable(null);
    }

    protected View createSplash(){
        ImageView imageView=new ImageView(this);
        imageView.setImageResource(R.drawable.logo);
        imageView.setId(R.drawable.logo);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * True only when there is at least one result and every result is PERMISSION_GRANTED; an empty
     * array counts as denied.
     */
    public static boolean verifyPermissions(int[] grantResults)
    {
        if (grantResults.length < 1)
        {
            return false;
        }

        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }
}
