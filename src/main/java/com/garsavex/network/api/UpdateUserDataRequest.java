package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Updates the user's data. Resetting a forgotten password identifies the user by id and e-mail
 * code; changing or setting the password or the user name uses the session (and the old password
 * when changing it). Only the values set through the setters are sent.
 */
public class UpdateUserDataRequest extends APIRequest<UpdateUserDataResponse> {

    private static final long serialVersionUID = 8866471009006520731L;

    public UpdateUserDataRequest(Context context, Language language) {
        super(context, language);
    }

    public void setUserId(long userId) {
        addQueryParams("user_id", userId);
    }

    public void setCode(String code) {
        addQueryParams("code", code);
    }

    public void setPassword(String password) {
        addQueryParams("password", password);
    }

    public void setOldPassword(String oldPassword) {
        addQueryParams("old_password", oldPassword);
    }

    public void setUsername(String username) {
        addQueryParams("username", username);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_update_user_data;
    }

    @Override
    public UpdateUserDataResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new UpdateUserDataResponse(this, httpResponse, networkException);
    }
}
