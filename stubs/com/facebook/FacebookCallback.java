// Stand-in for the Facebook SDK's login callback (com.facebook, not served): implemented by the app.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
