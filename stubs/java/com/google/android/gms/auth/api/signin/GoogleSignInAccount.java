/* Stand-in for Play services' GoogleSignInAccount (no registry serves Play services): the account signed in, by name. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }
}
