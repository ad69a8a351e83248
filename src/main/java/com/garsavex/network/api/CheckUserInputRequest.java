/*
 * Builds the sign-up check call. The constructor sends the user id, user name and password as
 * query parameters, and the server method name comes from a string resource. buildResponse wraps
 * the result in a CheckUserInputResponse. The constructor takes the language before the context,
 * the reverse of several other requests here.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Lets the server check a user name and password chosen during sign-up, before the account is
 * created.
 */
public class CheckUserInputRequest extends APIRequest<CheckUserInputResponse> {

    private static final long serialVersionUID = 5925035232719839744L;

    public CheckUserInputRequest(long userId, String username, String password, Language language, Context context) {
        super(context, language);

        addQueryParams("user_id", userId);
        addQueryParams("username", username);
        addQueryParams("password", password);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_check_user_input;
    }

    @Override
    public CheckUserInputResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new CheckUserInputResponse(this, httpResponse, networkException);
    }
}
