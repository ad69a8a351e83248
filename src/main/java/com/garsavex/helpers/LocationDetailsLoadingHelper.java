/*
 * Wraps a single location-details network request: startFetch builds a LocationDetailsRequest from
 * the constructor values and the given language, runs it through NetworkManager, and hands the
 * parsed details to the listener on success. cancelLoading cancels the pending future and drops
 * the listener, and isRequestRunning reports whether that future is still pending.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;

import java.util.Set;
import java.util.concurrent.Future;

public class LocationDetailsLoadingHelper {

    public static final String PLACEHOLDER_URL_TOUR_SOURCE = "TWTOURSOURCE";

    private Context mContext;
    private NetworkManager mNetworkManager;
    private Future<?> mRequestFuture;
    private int mLocationId;
    private String mTag;
    private final String chapterCommonName;
    private Set<LocationDetailsRequest.Flag> mFlags;
    private OnLocationDetailsLoadedListener mListener;

    public LocationDetailsLoadingHelper(Context context, NetworkManager networkManager, int locationId, String tag, String chapterCommonName, Set<LocationDetailsRequest.Flag> flags) {
        mContext = context;
        mNetworkManager = networkManager;
        mLocationId = locationId;
        mTag = tag;
        this.chapterCommonName = chapterCommonName;
        mFlags = flags;
    }

    /**
     * Does nothing when no network is connected, so the listener is neither stored nor called and
     * the caller gets no callback.
     */
    public void startFetch(OnLocationDetailsLoadedListener listener, Language language) {
        if (mNetworkManager.isActiveNetworkConnected()) {
            mListener = listener;
            final LocationDetailsRequest request = new LocationDetailsRequest(mContext, language, mLocationId, mTag, chapterCommonName, mFlags);
            // The future is kept so cancelLoading and isRequestRunning can act on this request; a
            // later startFetch replaces it without cancelling the earlier one.
            mRequestFuture = mNetworkManager.executeAsyncWithFuture(request, new ConnectionListener<LocationDetailsResponse>() {
                @Override
                public void onStart(Request<LocationDetailsResponse> req) {
                    // no-op
                }

                @Override
                public void onCancel(Request<LocationDetailsResponse> req) {
                    // no-op
                }

                // Errors, like cancellation, are not passed on, so the listener only ever hears
                // about a successful fetch.
                @Override
                public void onError(Request<LocationDetailsResponse> req, Exception e) {
                    // no-op
                }

                @Override
                public void onFinish(Request<LocationDetailsResponse> req, LocationDetailsResponse response) {
                    TwLog.d(LocationDetailsLoadingHelper.class, "Location details fetched.");
                    // mListener is nulled by cancelLoading, so a response arriving after
                    // cancellation is dropped.
                    if (mListener != null) {
                        mListener.onLoaded(response.getLocationDetails());
                    }
                }
            });
        }
    }

    public void cancelLoading() {
        if (isRequestRunning()) {
            // Passing true lets the thread running the request be interrupted.
            mRequestFuture.cancel(true);
        }
        mRequestFuture = null;
        mListener = null;
    }

    public boolean isRequestRunning() {
        return mRequestFuture != null && !mRequestFuture.isCancelled() && !mRequestFuture.isDone();
    }

    public interface OnLocationDetailsLoadedListener {
        void onLoaded(@NonNull LocationDetails details);
    }
}
