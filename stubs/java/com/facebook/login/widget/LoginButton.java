// Stand-in for the Facebook SDK's LoginButton: a Button whose click logs in through LoginManager.
package com.facebook.login.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private List<String> permissions = new ArrayList<String>();
    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<String>(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean performClick() {
        // Always logs in; the SDK's logs out if logged in.
        super.performClick();
        LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        return true;
    }
}
