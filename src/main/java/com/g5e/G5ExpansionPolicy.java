/*
 * Implements IExpansionPolicy by probing the expansion file over HTTP rather than asking a license
 * server. The constructor builds the file name from the package version code and makes a URL on a
 * fixed server from it. checkAccess stores the callback and starts run on a new thread. run
 * connects, takes Content-Length from a 200 response as the file size, then answers the callback.
 * The getters are meant to be read after that answer, since the probe thread writes the size.
 */
package com.g5e;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class G5ExpansionPolicy implements IExpansionPolicy, Runnable
{
    private final String expansionURL;
    /**
     * Stays zero until run reads a Content-Length; while it is zero, getExpansionURL returns null.
     */
    private long expansionFileSize;
    private LicenseCheckerCallback callback;
    private final String expansionFileName;

    public G5ExpansionPolicy(Context context)
    {
        int versionCode = 0;

        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        versionCode = packageInfo.versionCode;
        this.expansionFileName = "main." + versionCode + "." + context.getPackageName() + "";
        this.expansionURL =  "http://files.example/extra/" + expansionFileName;
    }

    @Override
    public void checkAccess(LicenseCheckerCallback callback)
    {
        this.callback = callback;
        new Thread(this).start();
    }

    @Override
    public String getExpansionURL()
    {
        return expansionFileSize!=0?expansionURL:null;
    }

    @Override
    public long getExpansionFileSize()
    {
        return expansionFileSize;
    }

    @Override
    public void run()
    {
        // Stays true on IOException or on any status other than 200 and 404, which leads to
        // dontAllow(RETRY); the downloader reports that as failed fetching url.
        boolean failed = true;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(expansionURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();
            Log.i("G5ExpansionPolicy", urlConnection.getResponseMessage());
            switch(urlConnection.getResponseCode())
            {
                case HttpURLConnection.HTTP_OK:
                    failed = false;
                    String s = urlConnection.getHeaderField("Content-Length");
                    if(s != null)
                    {
                        Log.i("G5ExpansionPolicy", s);
                        expansionFileSize = Long.parseLong(s);
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // A 404 counts as a definite answer, not a retry; because the size is still
                    // zero, it ends in applicationError below.
                    failed = false;
                    break;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        if(failed)
        {
            callback.dontAllow(Policy.RETRY);
        }
        else
        {
            // allow is sent only when a size was read. A 200 without Content-Length, or a 404,
            // becomes applicationError, which the downloader also reports as failed fetching url.
            if(expansionFileSize != 0)
            {
                callback.allow(Policy.LICENSED);
            }
            else
            {
                callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME);
            }
        }
    }
}
