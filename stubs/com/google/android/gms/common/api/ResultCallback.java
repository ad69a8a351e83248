// Stand-in for a Play services result callback (gms common, not served): implemented by the app.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
