/*
 * Stand-in for the Facebook SDK's LoginButton (a hosted sign-in service that can't be had here).
 * A click signs in the device's Facebook account that this stand-in holds, set by a run or a test
 * through setDeviceAccount: its token becomes the current AccessToken and the registered callback
 * gets onSuccess. With no account held the callback gets onError.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

public class LoginButton extends Button {
    private static JSONObject deviceAccount;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
    }

    /**
     * The profile of the device's Facebook account: id, first_name, last_name, birthday
     * (MM/dd/yyyy), gender and friends; null for none.
     */
    public static synchronized void setDeviceAccount(JSONObject profile) {
        deviceAccount = profile;
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        JSONObject account;
        synchronized (LoginButton.class) {
            account = deviceAccount;
        }
        if (callback == null) {
            return;
        }
        if (account == null) {
            callback.onError(new FacebookException("No Facebook account on this device"));
            return;
        }
        AccessToken token = AccessToken.issue(account);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
