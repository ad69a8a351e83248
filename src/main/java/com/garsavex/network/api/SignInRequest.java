package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Signs in with the credential of an identity provider: the password of a Garsavex account, or the
 * token of a social account. On success the server starts the session (a cookie).
 */
public class SignInRequest extends APIRequest<SignInResponse> {

    private static final long serialVersionUID = -7330519380826331542L;

    /**
     * @param email         required for a Garsavex account, may be null for social accounts.
     * @param location      optional current location of the device.
     * @param countryIso    optional country of the user.
     * @param isInteractive false for a silent sign-in that extends the session.
     */
    public SignInRequest(IdentityProvider identityProvider, String email, Location location, String countryIso,
                         boolean isInteractive, Language language, Context context) {
        super(context, language);

        addQueryParams("provider", identityProvider.getUniqueProviderName());
        addQueryParams("token", identityProvider.getToken());
        if (email != null) {
            addQueryParams("email", email);
        }
        addQueryParams("interactive", isInteractive ? 1 : 0);
        if (countryIso != null) {
            addQueryParams("country_code", countryIso);
        }
        if (location != null) {
            addQueryParams("latitude", location.getLatitude());
            addQueryParams("longitude", location.getLongitude());
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_in;
    }

    @Override
    public SignInResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new SignInResponse(this, httpResponse, networkException);
    }
}
