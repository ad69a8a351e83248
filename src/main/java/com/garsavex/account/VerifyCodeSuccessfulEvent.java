package com.garsavex.account;

import com.garsavex.network.api.VerifyCodeResponse;

/**
 * Posted when the server accepted the code of an e-mail link.
 */
public class VerifyCodeSuccessfulEvent {

    private final VerifyCodeResponse mResponse;

    public VerifyCodeSuccessfulEvent(final VerifyCodeResponse response) {
        this.mResponse = response;
    }

    public VerifyCodeResponse getResponse() {
        return mResponse;
    }
}
