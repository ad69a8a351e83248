package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Creates the account of a user whose e-mail code was verified (or who signed in with an unknown
 * social account). The values are set through the setters before the request is sent. On success
 * the server starts the session.
 */
public class SignUpRequest extends APIRequest<SignUpResponse> {

    private static final long serialVersionUID = -1145082383066409011L;

    public SignUpRequest(Context context, Language language) {
        super(context, language);
    }

    public void setUserId(long userId) {
        addQueryParams("user_id", userId);
    }

    public void setCode(String code) {
        if (code != null) {
            addQueryParams("code", code);
        }
    }

    public void setUsername(String username) {
        addQueryParams("username", username);
    }

    public void setProvider(IdentityProvider identityProvider) {
        addQueryParams("provider", identityProvider.getUniqueProviderName());
        addQueryParams("token", identityProvider.getToken());
    }

    public void setLocation(Location location) {
        if (location != null) {
            addQueryParams("latitude", location.getLatitude());
            addQueryParams("longitude", location.getLongitude());
        }
    }

    public void setCountryIso(String countryIso) {
        if (countryIso != null) {
            addQueryParams("country_code", countryIso);
        }
    }

    public void setNewsletterChecked(boolean newsletterChecked) {
        addQueryParams("newsletter", newsletterChecked ? 1 : 0);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_up;
    }

    @Override
    public SignUpResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new SignUpResponse(this, httpResponse, networkException);
    }
}
