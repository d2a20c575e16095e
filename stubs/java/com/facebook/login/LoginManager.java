// Stand-in for the Facebook SDK's LoginManager: a login's result goes back through the fragment's onActivityResult to the registered CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    /**
     * Answers at once: with a fragment, through its onActivityResult (which must hand the result on
     * to its CallbackManager); without one, straight to the last registered CallbackManager.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Permissions are ignored and no dialog appears; the SDK asks the user for them.
        if (fragment != null) {
            fragment.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }
}
