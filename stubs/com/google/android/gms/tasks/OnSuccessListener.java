// Stand-in for the Play services Tasks API (kept a stand-in like the rest of gms): told the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
