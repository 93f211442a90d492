/*
 * Stand-in for Play services' GoogleSignIn, which no registry serves. The sign-in intent opens the
 * stand-in's sign-in screen (ACTION_SIGN_IN); its host answers with RESULT_OK and the chosen
 * account's name in EXTRA_ACCOUNT_NAME. The last signed-in account is kept (process-wide) until
 * sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    /** Action of the stand-in's sign-in screen. */
    public static final String ACTION_SIGN_IN = "standin.gms.action.SIGN_IN";
    /** Extra of the sign-in screen's result: the name of the account signed in. */
    public static final String EXTRA_ACCOUNT_NAME = "standin.gms.extra.ACCOUNT_NAME";

    // Status code of the library's API: the user chose no account.
    private static final int SIGN_IN_CANCELLED = 12501;

    static volatile GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Task.done(null, new ApiException(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        lastAccount = account;
        return Task.done(account, null);
    }
}
