// Stand-in for the Play services Tasks API (kept a stand-in like the rest of gms): told the exception of a task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
