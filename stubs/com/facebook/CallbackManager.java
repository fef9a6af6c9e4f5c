// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt here). The login
// activity's result comes back through onActivityResult: RESULT_OK with an "access_token" extra is
// a login, an "error" extra an error, anything else a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginManager.registerCallback. */
    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!FacebookSdk.isFacebookRequestCode(requestCode) || callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("access_token");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
