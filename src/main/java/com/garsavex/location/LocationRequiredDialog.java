package com.garsavex.location;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.helpers.ViewHelper;

/**
 * Dialog for presenting various location info dialogs
 */
public class LocationRequiredDialog {
    private LocationManager mLocationManager;
    private Runnable mOnCancelRunnable;
    private FragmentActivity mActivity;
    private boolean mShowing;

    public LocationRequiredDialog(LocationManager locationManager, FragmentActivity activity, Runnable onCancel) {
        mLocationManager = locationManager;
        mOnCancelRunnable = onCancel;
        mActivity = activity;
    }

    /**
     * Ensures that the user has a location. If the user location is not available, the user is asked for fixing this,
     * except <code>askForLocationServices</code> is set to false
     *
     * @param askForLocationServices whether the user should be asked for a fix of the location when a location is not available
     * @param waitForLocation        wheter we wait for location after asking for location services
     * @param locationAvailableRunner a runnable to call when the location is available,
     */
    public boolean checkLocationAvailability(boolean askForLocationServices, boolean waitForLocation, Runnable locationAvailableRunner) {
        // Returns true only if a location exists and, when waitForLocation is set, comes from GPS.
        Location location = mLocationManager.getLastKnownLocation();
        boolean hasLocation = true;

        //it could happen that the device receives location from non-gps providers when using google api location manager
        //so we check whether the device location provider is gps when using waitForLocation
        if (location == null || waitForLocation && !mLocationManager.isGpsLocation(location)) {
            //the user has no location
            boolean areLocationServicesAvailable = waitForLocation && mLocationManager.areLocationServicesEnabled() ||
                    !waitForLocation && mLocationManager.areLocationServicesEnabled();
            // Both halves of the expression reduce to areLocationServicesEnabled(), whatever
            // waitForLocation is.
            hasLocation = false;

            // When services are off and asking is not allowed, nothing is shown and false is
            // returned.
            if (!areLocationServicesAvailable && askForLocationServices) {
                //ask user to activate location services
                askForLocationServices(R.string.common_location_not_available);
            } else if (areLocationServicesAvailable) {
                //wait for location when location services were activated
                waitForLocation(locationAvailableRunner, waitForLocation);
            }
        }
        return hasLocation;
    }

    /**
     * Asks the user whether he wants to activate location services
     *
     * @param textResId id of the dialog text
     */
    private void askForLocationServices(int textResId) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reset before opening settings, so isShowing() is false while the user is away.
                mShowing = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    LocationRequiredDialog.this.onCancel();
                }
            }
        };

        mShowing = true;
        DialogManager
                .newInstance(mActivity.getSupportFragmentManager(), mActivity)
                .showQuestion(mActivity.getString(R.string.dialog_info_title),
                        mActivity.getString(textResId),
                        mActivity.getString(R.string.nav_drawer_settings),
                        mActivity.getString(R.string.CANCEL))
                .setOnClickListener(onClickListener);
    }

    /**
     * Waits for the users location.
     *
     * @param waitForGps if we have to wait for a user location from GPS
     * @param locationAvailableRunner runs when a location is available
     */
    public void waitForLocation(Runnable locationAvailableRunner, boolean waitForGps) {
        Location lastLocation = mLocationManager.getLastKnownLocation();
        // If a suitable location is already known, nothing is shown and locationAvailableRunner is not run.
        if (lastLocation == null || waitForGps && !mLocationManager.isGpsLocation(lastLocation)) {
            WaitForLocationCancelButtonListener dialogClickListener = new WaitForLocationCancelButtonListener(locationAvailableRunner, waitForGps);
            ProgressDialog progressDialog = ViewHelper.createCancelableProgress(mActivity.getString(R.string.common_waiting_for_location), dialogClickListener, mActivity);
            // The dialog must be set before addListener, because a fix delivered to the listener
            // dismisses mDialog.
            dialogClickListener.setDialog(progressDialog);
            // Not cancelable, so the dialog can only close through its button or a fix; both paths
            // remove the listener.
            progressDialog.setCancelable(false);

            mLocationManager.addListener(dialogClickListener);
            mShowing = true;
            progressDialog.show();
        }
    }

    /**
     * Performs the cancellation defined in the constructor
     */
    private void onCancel() {
        if (mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
    }

    /**
     * determines if this dialog is showing some location info dialog
     *
     * @return true when there is any location dialog prompted
     */
    public boolean isShowing() {
        return mShowing;
    }


    /**
     * Listens for cancellation action and registers location listeners for informing about available location
     */
    private class WaitForLocationCancelButtonListener implements DialogInterface.OnClickListener, BestAvailableLocationListener {
        private Runnable mLocationAvailableRunner;
        private Dialog mDialog;
        private boolean mWaitForGps;

        public WaitForLocationCancelButtonListener(Runnable locationAvailableRunner, boolean onlyGpsLocations) {
            mLocationAvailableRunner = locationAvailableRunner;
            mWaitForGps = onlyGpsLocations;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops listening so the runnable never fires after the user cancelled.
            mLocationManager.removeListener(this);
            mShowing = false;
        }

        @Override
        public void onLocationChanged(Location location) {
            // When waiting for GPS, fixes from other providers are ignored and the dialog stays
            // open.
            if (location != null && (!mWaitForGps || android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider()))) {
                mLocationManager.removeListener(this);
                mDialog.dismiss();
                mShowing = false;
                if (mLocationAvailableRunner != null) {
                    mLocationAvailableRunner.run();
                }
            }
        }

        public void setDialog(Dialog progressDialog) {
            mDialog = progressDialog;
        }
    }
}
