// Stand-in for the Facebook SDK's access token (com.facebook, not served): Facebook login is unavailable, so there is never a current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private final String mToken;
    private final Date mExpires;

    private AccessToken(String token, Date expires) {
        mToken = token;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    public String getToken() {
        return mToken;
    }
}
