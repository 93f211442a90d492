/*
 * Stand-in for Play services' GoogleSignInClient (no registry serves Play services): gives the
 * sign-in screen's intent, signs out, and signs in silently while an account is kept.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    // Status code of the library's API: no account kept, the user must sign in.
    private static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Task.done(null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastAccount;
        if (account == null) {
            return Task.done(null, new ApiException(SIGN_IN_REQUIRED));
        }
        return Task.done(account, null);
    }
}
