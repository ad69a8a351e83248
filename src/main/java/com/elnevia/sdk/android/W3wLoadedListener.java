package com.elnevia.sdk.android;

/**
 * Told on the main thread when W3wAndroidSDKFactory.init has loaded the SDK, or why it could not.
 */
public interface W3wLoadedListener {
  void loaded(W3wAndroidSDK sdk);

  void fail(Exception error);
}
