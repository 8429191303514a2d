/*
 * Wraps the Facebook SDK so that login and link-sharing outcomes reach native code as short
 * messages through MainActivity's static native methods. The constructor initializes the SDK,
 * creates one CallbackManager and registers both the login callback and the share dialog's
 * callback on it. Results arrive only if the host activity passes its activity results to
 * handleOnActivityResult, so that must be wired up before login or feed is used. Each outcome is
 * sent as a category ("login" or "feed") plus a status ("success", "cancel" or "failed").
 */
package com.g5e.secretsociety;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

public class MFacebookManager{
    final static String TAG = "MFacebookManager";

    /**
     * One manager is shared by login and sharing, so a single onActivityResult forward serves both
     * flows.
     */
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;
    private Activity mActivity = null;
    private FacebookCallback<Sharer.Result> mShareCallback;

    public MFacebookManager(Activity activity) {
        mActivity = activity;

        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token comes from the SDK's current token, not from loginResult; if it is
                // null, the login is reported as failed.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if(accessToken != null){
                    // Expiry is sent as epoch milliseconds in decimal text, and the token is
                    // delivered before the success message.
                    MainActivity.nativeFacebookAccessToken(accessToken.getToken(),String.valueOf(accessToken.getExpires().getTime()));
                    MainActivity.nativeFacebookMessage("login", "success");

                }else{
                    MainActivity.nativeFacebookMessage("login", "failed");
                }
            }

            @Override
            public void onCancel() {
                MainActivity.nativeFacebookMessage("login", "cancel");
            }

            @Override
            public void onError(FacebookException e) {
                MainActivity.nativeFacebookMessage("login", "failed");
            }
        };
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);

        mShareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                MainActivity.nativeFacebookMessage("feed", "success");
            }

            @Override
            public void onCancel() {
                MainActivity.nativeFacebookMessage("feed", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                MainActivity.nativeFacebookMessage("feed", "failed");
            }
        };
        mShareDialog = new ShareDialog(mActivity);
        mShareDialog.registerCallback(mCallbackManager, mShareCallback);
    }

    public void feed(String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        // When the dialog cannot show link content, nothing is shown and no feed message is ever
        // sent.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            mShareDialog.show(content);
        }
    }
    /**
     * Without this forwarding, neither the login nor the share callbacks above ever run.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(){
        LoginManager.getInstance().logInWithPublishPermissions(
                mActivity,
                Arrays.asList("publish_actions"));
    }

    public void logout(){
        LoginManager.getInstance().logOut();
    }
}
