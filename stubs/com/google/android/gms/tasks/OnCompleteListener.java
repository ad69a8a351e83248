// Stand-in for the Play services Tasks API (kept a stand-in like the rest of gms): told when a task has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
