/*
 * Bridges native code to the Google Play Services Smart Lock credentials API so it can read, save
 * and delete one id/password credential. The constructor connects a GoogleApiClient when Play
 * services are available. The public methods check that connection and start asynchronous
 * requests, whose callbacks report to native code through CallbackRead, CallbackSave and
 * CallbackDelete using the RESULT_* codes. When the API answers RESOLUTION_REQUIRED, the status is
 * kept in mStatusForResolve, and native code must then call ResolveRead or ResolveSave to start
 * the system dialog. onActivityResult reports that dialog's outcome and clears the resolution
 * state.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.g5e.KDNativeContext;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class SmartLock implements GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener, KDNativeContext.OnResultListener
{
    /**
     * Result codes passed to the native callbacks; RESULT_RESOLUTION_REQUIRED tells native code
     * that ResolveRead or ResolveSave is needed to finish the operation.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_RESOLUTION_REQUIRED = 2;

    /**
     * Request codes for the resolution activities; onActivityResult uses them to tell a save from
     * a read and to ignore every other activity result.
     */
    private static final int REQUEST_SAVE_CREDENTIAL = 300;
    private static final int REQUEST_READ_CREDENTIAL = 301;

    private static SmartLock mInstance;

    private KDNativeContext mNativeContext;
    /**
     * Stays null when Play services are unavailable or construction failed early, and every public
     * entry point then returns false.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Single slot shared by reads and saves; it holds the latest RESOLUTION_REQUIRED status until
     * onActivityResult clears it, and a newer such status replaces an older one.
     */
    private Status mStatusForResolve;
    /**
     * True from a successful startResolutionForResult until onActivityResult handles a matching
     * request code; while it is set, Read, TrySave and both Resolve methods refuse to start.
     */
    private boolean mIsResolving = false;

    public native void CallbackRead(int resultCode, String[] credential);
    public native void CallbackSave(int resultCode);
    public native void CallbackDelete(int resultCode);

    /**
     * Deletes asynchronously and reports only success or failure; deletes never offer a
     * resolution.
     */
    private void DeleteCredential(Credential credential)
    {
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback
        (
            new ResultCallback<Status>()
            {
                @Override
                public void onResult(@NonNull Status status)
                {
                    if (status.isSuccess())
                    {
                        CallbackDelete(RESULT_OK);
                    }
                    else
                    {
                        CallbackDelete(RESULT_FAILED);
                    }
                }
            }
        );
    }

    /**
     * Lazily creates one shared instance; on later calls the context argument is ignored and the
     * first instance is returned.
     */
    public static SmartLock GetInstance(KDNativeContext nativeContext)
    {
        if (mInstance == null)
        {
            mInstance = new SmartLock(nativeContext);
        }

        return mInstance;
    }

    /**
     * Flattens the credential into alternating key/value strings for native code: id "a" with
     * password "b" gives ["key", "a", "value", "b"], while a null credential gives an empty array.
     */
    private void ProcessCredential(int resultCode, Credential credential)
    {
        ArrayList<String> credentialInfo = new ArrayList<String>();

        if (credential != null)
        {
            credentialInfo.add("key");
            credentialInfo.add(credential.getId());
            credentialInfo.add("value");
            credentialInfo.add(credential.getPassword());
        }

        CallbackRead(resultCode, credentialInfo.toArray(new String[credentialInfo.size()]));
    }

    private void RequestCredential()
    {
        CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();

        Auth.CredentialsApi.request(mGoogleApiClient, request).setResultCallback
        (
            new ResultCallback<CredentialRequestResult>()
            {
                @Override
                public void onResult(@NonNull CredentialRequestResult result)
                {
                    Status status = result.getStatus();

                    if (status.isSuccess())
                    {
                        // Successfully read the credential.
                        Credential credential = result.getCredential();
                        ProcessCredential(RESULT_OK, credential);
                    }
                    else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                    {
                        // Keep the returned status so that the resolution can be started later.
                        mStatusForResolve = status;
                        // No credential exists yet, so native code receives an empty array and
                        // must call ResolveRead to show the picker.
                        ProcessCredential(RESULT_RESOLUTION_REQUIRED, null);
                    }
                    else
                    {
                        // No credential could be read.
                        ProcessCredential(RESULT_FAILED, null);
                    }
                }
            }
        );
    }

    /**
     * Launches the stored status's resolution under the given request code; when there is no
     * status or no resolution, it reports failure through the callback that matches the request
     * code.
     */
    private void ResolveResult(int requestCode)
    {
        if (mStatusForResolve == null)
        {
            ResolvingFailed(requestCode);
            return;
        }

        if (mStatusForResolve.hasResolution())
        {
            try
            {
                mStatusForResolve.startResolutionForResult(mNativeContext.getActivity(), requestCode);
                // Set only after the launch succeeded, so a SendIntentException leaves the flag
                // false and is reported as a failure instead.
                mIsResolving = true;
            }
            catch (IntentSender.SendIntentException e)
            {
                ResolvingFailed(requestCode);
            }
        }
        else if (requestCode == REQUEST_SAVE_CREDENTIAL)
        {
            CallbackSave(RESULT_FAILED);
        }
        else if (requestCode == REQUEST_READ_CREDENTIAL)
        {
            ProcessCredential(RESULT_FAILED, null);
        }
    }

    private void ResolvingFailed(int requestCode)
    {
        if (requestCode == REQUEST_SAVE_CREDENTIAL)
        {
            CallbackSave(RESULT_FAILED);
        }
        else if (requestCode == REQUEST_READ_CREDENTIAL)
        {
            ProcessCredential(RESULT_FAILED, null);
        }
    }

    private void SaveCredential(Credential credential)
    {
        Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback
        (
            new ResultCallback<Status>()
            {
                @Override
                public void onResult(@NonNull Status status)
                {
                    if (status.isSuccess())
                    {
                        CallbackSave(RESULT_OK);
                    }
                    else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                    {
                        mStatusForResolve = status;
                        CallbackSave(RESULT_RESOLUTION_REQUIRED);
                    }
                    else
                    {
                        CallbackSave(RESULT_FAILED);
                    }
                }
            }
        );
    }

    /**
     * The client is built only when Play services report SUCCESS. connect() is asynchronous, so
     * right after construction Read and the Try methods may still find the client unconnected;
     * TryConnect waits for the connection.
     */
    public SmartLock(KDNativeContext nativeContext)
    {
        mNativeContext = nativeContext;

        try
        {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

            int check = apiAvailability.isGooglePlayServicesAvailable(mNativeContext.getActivity());

            if (check == ConnectionResult.SUCCESS)
            {
                CredentialsOptions options = new CredentialsOptions.Builder().forceEnableSaveDialog().build();
                mGoogleApiClient = new GoogleApiClient.Builder(mNativeContext.getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Auth.CREDENTIALS_API, options)
                        .build();
                mGoogleApiClient.connect();
            }
            else
            {
                mGoogleApiClient = null;
            }
        }
        catch (Throwable e)
        {
            // Failures are only logged; one that happens before the client is assigned leaves it
            // null.
            e.printStackTrace();
        }
    }

    /**
     * Joins the context's onResultListeners as a KDNativeContext.OnResultListener, the interface
     * that onActivityResult implements here; Shutdown removes it again.
     */
    public void Init()
    {
        mNativeContext.onResultListeners.add(this);
    }

    public void Shutdown()
    {
        mNativeContext.onResultListeners.remove(this);
    }

    /**
     * Returns whether a read was started; false means there is no connected client or a resolution
     * is still running, and no CallbackRead follows.
     */
    public boolean Read()
    {
        if ((mGoogleApiClient == null) || !mGoogleApiClient.isConnected())
        {
            return false;
        }

        if (mIsResolving)
        {
            return false;
        }

        RequestCredential();
        return true;
    }

    /**
     * Returns false without any callback when there is no client, a resolution is running or no
     * status was stored; otherwise a callback follows, either at once on failure or later from
     * onActivityResult.
     */
    public boolean ResolveRead()
    {
        if ((mGoogleApiClient == null) || mIsResolving || (mStatusForResolve == null))
        {
            return false;
        }

        ResolveResult(REQUEST_READ_CREDENTIAL);
        return true;
    }

    public boolean ResolveSave()
    {
        if ((mGoogleApiClient == null) || mIsResolving || (mStatusForResolve == null))
        {
            return false;
        }

        ResolveResult(REQUEST_SAVE_CREDENTIAL);
        return true;
    }

    /**
     * Blocks the calling thread until the connection attempt finishes, and
     * GoogleApiClient.blockingConnect may not be called on the main thread.
     */
    public boolean TryConnect()
    {
        if (mGoogleApiClient == null)
        {
            return false;
        }

        ConnectionResult result = mGoogleApiClient.blockingConnect();

        if (result.isSuccess())
        {
            return true;
        }

        return false;
    }

    /**
     * The credential is rebuilt from id and password alone; false means the client is not
     * connected, and no CallbackDelete follows.
     */
    public boolean TryDelete(String id, String password)
    {
        if ((mGoogleApiClient == null) || !mGoogleApiClient.isConnected())
        {
            return false;
        }

        Credential credential = new Credential.Builder(id).setPassword(password).build();

        DeleteCredential(credential);
        return true;
    }

    /**
     * Returns false, with no CallbackSave following, when there is no connected client or a
     * resolution is in progress.
     */
    public boolean TrySave(String id, String password, String pictureUrl)
    {
        if ((mGoogleApiClient == null) || !mGoogleApiClient.isConnected())
        {
            return false;
        }

        if (mIsResolving)
        {
            return false;
        }

        Uri uri = Uri.parse(pictureUrl);
        Credential credential = new Credential.Builder(id).setPassword(password).setProfilePictureUri(uri).build();

        SaveCredential(credential);
        return true;
    }

    /**
     * For a read, a RESULT_OK intent carries the picked credential under Credential.EXTRA_KEY; for
     * a save, only the result code matters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_READ_CREDENTIAL)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                ProcessCredential(RESULT_OK, credential);
            }
            else
            {
                ProcessCredential(RESULT_FAILED, null);
            }
        }
        else if (requestCode == REQUEST_SAVE_CREDENTIAL)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                CallbackSave(RESULT_OK);
            }
            else
            {
                CallbackSave(RESULT_FAILED);
            }
        }
        else
        {
            // Unrelated request codes leave the resolution state untouched.
            return;
        }

        // Ends the resolution, so Read and TrySave work again and the Resolve methods return false
        // until a new RESOLUTION_REQUIRED arrives.
        mStatusForResolve = null;
        mIsResolving = false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // The connection callbacks only log; the public methods check isConnected themselves.
        System.out.println("[pgpl] SmartLock connected");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        System.out.println("[pgpl] SmartLock connection suspended. Cause " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
         System.out.println("[pgpl] SmartLock connection failed. Connection ResultCode " + connectionResult);
    }
}
