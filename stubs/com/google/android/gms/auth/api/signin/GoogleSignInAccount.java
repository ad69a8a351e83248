// Stand-in for Play services' Google sign-in account (gms auth, not served): the stand-in sign-in never signs anyone in, so none is made.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mIdToken;

    private GoogleSignInAccount(String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
