// Stand-in for the Facebook SDK's LoginManager: signs in, with no login activity, as the account
// FacebookAccount names: sets the current AccessToken and Profile and hands a LoginResult to the
// registered callback on the main thread. logOut() clears the token and profile.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAccount;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Properties;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** What a LoginButton tap does. The fragment would host the login activity; none is shown here. */
    public void logInWithReadPermissions(Fragment fragment, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Properties account = FacebookAccount.get();
                AccessToken token = new AccessToken(account.getProperty("id"), permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(account.getProperty("id"), account.getProperty("name")));
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
