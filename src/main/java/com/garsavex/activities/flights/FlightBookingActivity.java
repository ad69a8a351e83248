/*
 * Hosts FlightBookingFragment. newIntent packs the flights chapter and the booking info into
 * intent extras under the fragment's own keys, and the fragment reads them back by those keys.
 */
package com.garsavex.activities.flights;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.ServerSideChapter;

/**
 * Shows the flight booking widget of a destination's flights chapter.
 */
public class FlightBookingActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return FlightBookingFragment.class;
    }

    public static Intent newIntent(ServerSideChapter flightsChapter, FlightBookingInfo flightBookingInfo, Activity caller) {
        final Intent intent = new Intent(caller, FlightBookingActivity.class);
        // These putExtra calls compile only for Serializable or Parcelable values;
        // FlightBookingInfo is Serializable.
        intent.putExtra(FlightBookingFragment.KEY_FLIGHTS_CHAPTER, flightsChapter);
        intent.putExtra(FlightBookingFragment.KEY_FLIGHT_BOOKING_INFO, flightBookingInfo);
        return intent;
    }
}
