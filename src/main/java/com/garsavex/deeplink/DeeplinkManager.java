package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.R;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that tries each enabled Deeplinker in turn for an intent.
 */
public class DeeplinkManager implements Deeplinker {

    public static DeeplinkManager get() {
        return LazyHolder.INSTANCE;
    }

    private Context mApplicationContext;
    private List<Deeplinker> mDeeplinkers;

    /**
     * Registers and initializes all enabled {@link Deeplinker}s.
     */
    @Override
    public void initialize(Context context) {
        // A non-null context marks initialisation as done. Later calls are ignored, even with a
        // different context.
        if (mApplicationContext != null) {
            TwLog.w(getClass(), "Duplicate call to initialize!");
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }

        mApplicationContext = context;
        Resources res = context.getResources();
        mDeeplinkers = new ArrayList<>();

        // Registration order is the order handling is tried: Branch before Firebase when both are
        // enabled.
        if (res.getBoolean(R.bool.branch_deeplinking_enabled)) {
            mDeeplinkers.add(new BranchDeeplinker());
        }

        if (res.getBoolean(R.bool.firebase_dynamic_links_enabled)) {
            mDeeplinkers.add(new FirebaseDeeplinker());
        }

        for (Deeplinker deeplinker : mDeeplinkers) {
            deeplinker.initialize(context);
        }
    }

    /**
     * Handles the deeplink for the provided intent.
     * @see Deeplinker#handleDeeplink(Intent, AppCompatActivity, DeeplinkListener)
     *
     * @param intent the intent to handle
     * @param activity the activity the deeplink processing runs for
     * @param listener called when the deeplink processing has finished
     */
    @Override
    public void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener listener) {
        // initialize must have run first, since mDeeplinkers is null until then. A fresh Scheduler
        // per intent keeps each handling run's progress separate.
        new Scheduler(mDeeplinkers).start(intent, activity, listener);
    }

    /**
     * Iterates over the {@link Deeplinker}s and tries to handle the intent one by one.
     * Calls the listener with the first handled intent, or with null when none of them handles it.
     */
    private static class Scheduler implements DeeplinkListener{

        private List<Deeplinker> mDeeplinkers;
        private int mCount;
        private int mNext;

        private boolean mStarted;
        private Intent mIntent;
        private AppCompatActivity mActivity;
        private DeeplinkListener mListener;

        public Scheduler(List<Deeplinker> deeplinkers) {
            mDeeplinkers = deeplinkers;
            mCount = mDeeplinkers.size();
        }

        @Override
        public void onProcessed(Intent intent) {
            // The first non-null result ends the chain. Later deeplinkers are not tried.
            if (intent != null) {
                // A deeplinker handled it (it's not necessarily the deeplink intent we were looking for...)
                if (mListener != null) {
                    mListener.onProcessed(intent);
                }
                // mNext still indexes the deeplinker that produced the result.
                TwLog.i(getClass(), "Deeplinking handled by: " + mDeeplinkers.get(mNext).getClass().getSimpleName());
                return;
            }
            // A null result means this deeplinker did not handle it, so move on.
            mNext++;
            if (mNext >= mCount) {
                // Schedule ran out of options, we call the listener with no payload...
                if (mListener != null) {
                    mListener.onProcessed(null);
                }
                TwLog.i(getClass(), "Ran out of Deeplinkers, none of them handled the intent.");
                return;
            }
            // When the activity is gone the chain stops without calling the listener at all.
            if (mActivity.getSupportFragmentManager().isDestroyed()) {
                TwLog.e(getClass(), "Activity was destroyed, aborting deeplinking!");
                return;
            }
            tryNext();
        }

        private void tryNext() {
            Deeplinker deeplinker = mDeeplinkers.get(mNext);
            TwLog.i(getClass(), "Attempting deeplinking with: " + deeplinker.getClass().getSimpleName());
            deeplinker.handleDeeplink(mIntent, mActivity, this);
        }

        public void start(Intent intent, AppCompatActivity activity, DeeplinkListener listener) {
            if (mStarted) {
                TwLog.e(getClass(), "Handling already started once!");
                return;
            }
            // With no deeplinkers registered the link the intent itself carries is routed.
            if (mCount == 0) {
                Asyncer.doAsync(new RouteIntentAsync(new UriPathIntentRouter(), intent, activity, listener));
                TwLog.e(getClass(), "Can't schedule deeplink handling, no Deeplinkers available!");
                return;
            }

            mStarted = true;
            mIntent = intent;
            mActivity = activity;
            mListener = listener;
            mNext = 0;
            tryNext();
        }
    }

    /**
     * Initialization-on-demand holder idiom.
     */
    private static final class LazyHolder {
        /**
         * Created on the first get() call. The JVM's class initialisation makes this lazy creation
         * thread-safe.
         */
        private static final DeeplinkManager INSTANCE = new DeeplinkManager();
    }

}
