// Stand-in for Play services' Google sign-in result (gms auth, not served): the signed-in account, or none.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {

    private final GoogleSignInAccount mSignInAccount;
    private final Status mStatus;

    public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
        mSignInAccount = signInAccount;
        mStatus = status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
