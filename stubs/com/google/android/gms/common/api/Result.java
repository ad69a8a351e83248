// Stand-in for a Play services call result (gms common, not served).
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
