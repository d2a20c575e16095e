// Stand-in for the Facebook SDK's CallbackManager: answers the login request code with the current Profile, or a cancel without one.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {
    /** The request code a login's activity result comes back with. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {}

    public static final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        // The stub ignores data and builds the token from the current Profile. The SDK reads the
        // result from data instead.
        Profile profile = Profile.getCurrentProfile();
        if (resultCode != Activity.RESULT_OK || profile == null) {
            loginCallback.onCancel();
            return true;
        }
        AccessToken token = new AccessToken("stand-in-token-" + profile.getId(), profile.getId());
        AccessToken.setCurrentAccessToken(token);
        loginCallback.onSuccess(new LoginResult(token));
        return true;
    }
}
