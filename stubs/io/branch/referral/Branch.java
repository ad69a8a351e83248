// Stand-in for Branch deep links and attribution (io.branch, not served): a session always starts with no link (empty referring params), on the main thread.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {

    private static Branch sInstance;

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context, String branchKey) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    public boolean initSession(BranchReferralInitListener callback) {
        return initSession(callback, null, null);
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(new JSONObject(), null);
                }
            });
        }
        return true;
    }

    public interface BranchReferralInitListener {

        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
