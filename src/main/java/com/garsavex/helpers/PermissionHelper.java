package com.garsavex.helpers;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for checking and requesting permissions and prompting the user with rationale dialogs or
 * for revisiting the system settings when required.
 */
public class PermissionHelper {

    /**
     * The fields hold the single pending request. Each checkAndRequest call overwrites them, so
     * only the most recent request can be matched by onRequestPermissionsResult. requestCode
     * starts at 0, not -1.
     */
    private String rationale;
    private String errorMessage;
    private String checkingPermission;
    private int requestCode;
    private boolean rationaleShown;

    /**
     * Checks if the given permission is granted, and if not, requests it and shows a nice rationale
     * for why this is needed. Depending on the system and app configuration, this method might instantly
     * return {@code true}. In other cases it might return {@code false} to request the permission on the
     * screen or display a dialog with the given rationale. Once the user dismisses that dialog, the permission
     * is requested and the calling fragment's {@code onRequestPermissionsResult} method will be triggered.
     * Call {@link #onRequestPermissionsResult(int, String[], int[], AbstractFragment)} from there and the result
     * object will inform you about the result, including selected "don't ask again checkboxes". A dialog with a
     * link to the application's settings screen is shown there if the user chose this combination.
     * @param permission Android permission string to check.
     * @param requestCode the request code for the permission request that is used when the user responded.
     * @param rationale a human readable reason why the app needs this permission.
     * @param errorMessageOnDeny a human readable localized message to display to the user in case of permission denial. If this parameter is {@code null}, a message will not be displayed. Useful for use when you application handles and displays that message.
     * @param fragment the fragment instance to work with - needs to have already been created.
     * @return {@code true} if the permission is already granted for the current package, {@code false} otherwise.
     */
    public boolean checkAndRequest(String permission, final int requestCode, final String rationale, final String errorMessageOnDeny, final AbstractFragment fragment) {
        boolean granted = true;
        this.rationale = rationale;
        this.errorMessage = errorMessageOnDeny;
        this.checkingPermission = permission;
        this.requestCode = requestCode;
        // Reset for every new check, so a rationale shown for an earlier request never suppresses
        // the settings prompt of this one.
        rationaleShown = false;
        final String[] permissions = {permission};
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            // The platform also answers false here after "don't ask again" was chosen. The request
            // then comes back denied without any visible dialog, and onRequestPermissionsResult
            // detects that case.
            if (!fragment.shouldShowRequestPermissionRationale(permission)) {
                // not shown before - just request
                fragment.requestPermissions(permissions, requestCode);
            } else {
                // A true value here keeps the settings prompt from appearing for this round,
                // because the user has just been given the rationale.
                rationaleShown = true;
                // previously asked before but user has denied it and also may have checked
                // "don't ask again":
                // Show an expanation to the user about that scenario *asynchronously* -
                // after the dialog has gone, request the permissions again.
                fragment.getDialogManager().showInfo(rationale).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog can outlive the fragment. A fragment that is no longer
                        // attached to an activity cannot request permissions, so the request is
                        // silently dropped.
                        if(fragment.isAdded()) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    }
                });
            }
        }
        // On the granted path nothing is requested, so the stored fields stay set until the next
        // checkAndRequest replaces them.
        return granted;
    }

    /**
     * Checks if the given permission is granted, and if not, requests it and shows a nice rationale
     * for why this is needed. Depending on the system and app configuration, this method might instantly
     * return {@code true}. In other cases it might return {@code false} to request the permission on the
     * screen or display a dialog with the given rationale. Once the user dismisses that dialog, the permission
     * is requested and the calling activity's {@code onRequestPermissionsResult} method will be triggered.
     * Call {@link #onRequestPermissionsResult(int, String[], int[], AbstractFragmentActivity)} from there and the result
     * object will inform you about the result, including selected "don't ask again checkboxes". A dialog with a
     * link to the application's settings screen is shown there if the user chose this combination.
     * @param requestCode the request code for the permission request that is used when the user responded.
     * @param permission Android permission string to check.
     * @param rationale a human readable reason why the app needs this permission.
     * @param errorMessageOnDeny a human readable localized message to display to the user in case of permission denial. If this parameter is {@code null}, a message will not be displayed. Useful for use when you application handles and displays that message.
     * @param activity the activity instance to work with - needs to have already been created.
     * @return {@code true} if the permission is already granted for the current package, {@code false} otherwise.
     */
    public boolean checkAndRequest(int requestCode, String permission, final String rationale, final String errorMessageOnDeny, final AbstractFragmentActivity activity) {
        boolean granted = true;
        this.rationale = rationale;
        this.errorMessage = errorMessageOnDeny;
        this.checkingPermission = permission;
        this.requestCode = requestCode;
        rationaleShown = false;
        final String[] permissions = {permission};
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            // Same rule as the fragment variant: false both on the very first request and after
            // "don't ask again".
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // not shown before - just request
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                // Suppresses the settings prompt for this round, as in the fragment variant.
                rationaleShown = true;
                // previously asked before but user has denied it and also may have checked
                // "don't ask again":
                // Show an expanation to the user about that scenario *asynchronously* -
                // after the dialog has gone, request the permissions again:
                activity.getDialogManager().showInfo(rationale).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Guards against requesting from an activity that was destroyed while the
                        // rationale dialog was open.
                        if(!activity.getSupportFragmentManager().isDestroyed()) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    }
                });
            }
        }
        return granted;
    }

    /**
     * Completes the permission handling for a request issued by this helper. You need to call this method
     * with the values passed into the {@code onRequestPermissionsResult} method in your fragment.
     * A prior call to {@link #checkAndRequest(String, int, String, String, AbstractFragment)}
     * is required.<br>
     * Shows a dialog pointing to the settings screen if the permission was denied with "don't ask again",
     * or the error message if the permission was denied otherwise.
     * @return a non-null result describing the checked permission and how the request has been answered.
     */
    public PermissionCheckResult onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, final AbstractFragment fragment) {
        PermissionCheckResult result;
        // A callback with another code leaves the pending state untouched, so the matching
        // callback can still arrive later.
        if (this.requestCode != requestCode) {
            // bad request code - probably not our request
            result = new NullPermissionCheckResult();
        } else {
            // The rationale flag is read now, after the user answered. False together with a
            // denial means "don't ask again" is in effect.
            result = new DefaultPermissionCheckResult(requestCode, checkingPermission, rationaleShown, fragment.shouldShowRequestPermissionRationale(checkingPermission), permissions, grantResults);
            // An invalid result does not clear the pending state. For example, empty arrays from
            // an interrupted request leave it waiting.
            if (!result.isValid()) {
                result = new NullPermissionCheckResult();
            } else {
                if(result.isPermissionSettingsPromptShown()) {
                    // show the user a dialog, pointing to the settings, explaining that they need to
                    // explicitly select the settings panel and enable the permissions there.
                    final StringBuilder sb = new StringBuilder();
                    // A null rationale is appended as the text "null".
                    String temp = rationale;
                    sb.append(temp);
                    sb.append("\n\n");
                    sb.append(fragment.getString(R.string.permission_not_granted_instructions));
                    fragment.getDialogManager().showPromptUser(null,
                            sb.toString(),
                            null,
                            fragment.getString(R.string.nav_drawer_settings),
                            fragment.getString(R.string.dialog_cancel),
                            null).setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(DialogInterface.BUTTON_POSITIVE == which) {
                                        fragment.startActivity(ActivityHelper.createAppSettingsScreenIntent(fragment.getActivity()));
                                    }
                                }
                    });
                } else if(!result.isGranted() && errorMessage!= null) {
                    // permission denied, error message was informed, so notify the user:
                    Toast.makeText(fragment.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
                // Cleared only after a valid result. A repeated callback with the same code then
                // no longer matches and yields the empty result.
                checkingPermission = null;
                rationaleShown = false;
                rationale = null;
                errorMessage = null;
                this.requestCode = -1;
            }
        }
        return result;
    }

    /**
     * Completes the permission handling for a request issued by this helper. You need to call this method
     * with the values passed into the {@code onRequestPermissionsResult} method in your activity.
     * A prior call to {@link #checkAndRequest(int, String, String, String, AbstractFragmentActivity)}
     * is required.<br>
     * Shows a dialog pointing to the settings screen if the permission was denied with "don't ask again",
     * or the error message if the permission was denied otherwise.
     * @return a non-null result describing the checked permission and how the request has been answered.
     */
    public PermissionCheckResult onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, final AbstractFragmentActivity activity) {
        PermissionCheckResult result;
        if (this.requestCode != requestCode) {
            // bad request code - probably not our request
            result = new NullPermissionCheckResult();
        } else {
            // Read after the user answered, as in the fragment variant.
            result = new DefaultPermissionCheckResult(requestCode, checkingPermission, rationaleShown, ActivityCompat.shouldShowRequestPermissionRationale(activity, checkingPermission), permissions, grantResults);
            // Invalid results leave the pending state in place.
            if (!result.isValid()) {
                result = new NullPermissionCheckResult();
            } else {
                if(result.isPermissionSettingsPromptShown()) {
                    // show the user a dialog, pointing to the settings, explaining that they need to
                    // explicitly select the settings panel and enable the permissions there.
                    final StringBuilder sb = new StringBuilder();
                    String temp = rationale;
                    sb.append(temp);
                    sb.append("\n\n");
                    sb.append(activity.getString(R.string.permission_not_granted_instructions));
                    activity.getDialogManager().showPromptUser(null,
                            sb.toString(),
                            null,
                            activity.getString(R.string.nav_drawer_settings),
                            activity.getString(R.string.dialog_cancel),
                            null).setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(DialogInterface.BUTTON_POSITIVE == which) {
                                        activity.startActivity(ActivityHelper.createAppSettingsScreenIntent(activity));
                                    }
                                }
                    });
                } else if(!result.isGranted() && errorMessage!= null) {
                    // permission denied, error message was informed, so notify the user:
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
                // Same reset as the fragment variant, making each request answerable once.
                checkingPermission = null;
                rationaleShown = false;
                rationale = null;
                errorMessage = null;
                this.requestCode = -1;
            }
        }
        return result;
    }

    /**
     * Utility result interface that enables the caller to find out if an intended permission
     * was eventually granted.
     */
    public static interface PermissionCheckResult {

        /**
         * @return {@code true} if the permission result contained the checked permission
         * and the request was issued from this permission helper.
         */
        boolean isValid();

        /**
         * Checks if the requested permission was granted by the user (if valid is {@code true}).
         * @return {@code true} if the permission was granted, {@code false} otherwise.
         */
        boolean isGranted();

        /**
         * Provides the checking permission for this result. Is an empty string
         * if the result object contains no data and {@link #getRequestCode()} returns {@code -1}.
         * @return the checked permission as it was
         */
        String getCheckingPermission();

        /**
         * @return the request code as it was initially submitted. You can use this code
         * to verify that the permission result relates to the request you have sent.
         */
        int getRequestCode();

        /**
         * Checks if the "permission rationale" has been shown to the user in order to grant
         * the desired permissions.
         * @return {@code true} if the "permission rationale" dialog has been shown, {@code false} otherwise.
         */
        boolean isPermissionRationaleShown();

        /**
         * Checks if, during the actual request result, the user has denied the permission
         * and the option "don't ask again" has been selected as well. If that is the case, the user
         * will only be able to grant the permission manually by revisiting the application settings screen.<br>
         * This is only possible if {@link #isPermissionRationaleShown()} has been {@code false} during
         * the request.
         * @return {@code true} if the follow-up dialog pointing to the settings screen has been shown.
         */
        boolean isPermissionSettingsPromptShown();

        /**
         * @return {@code true} if during the permission dialog, the option "don't ask again" has been checked, {@code false} otherwise.
         */
        boolean isDontAskAgainChecked();
    }

    /**
     * Returned instead of null for foreign or unmatched callbacks. Every flag is false, the
     * permission is "" and the code is -1.
     */
    private static final class NullPermissionCheckResult implements PermissionCheckResult {
        @Override
        public final boolean isValid() {
            return false;
        }
        @Override
        public final boolean isGranted() {
            return false;
        }
        @Override
        public final String getCheckingPermission() {
            return "";
        }
        @Override
        public final int getRequestCode() {
            return -1;
        }
        @Override
        public final boolean isPermissionRationaleShown() {
            return false;
        }
        @Override
        public final boolean isPermissionSettingsPromptShown() {
            return false;
        }
        @Override
        public final boolean isDontAskAgainChecked() {
            return false;
        }
    }

    /**
     * Default implementation with eager evaluation, created at the end of the
     * permission request.
     */
    private static final class DefaultPermissionCheckResult implements PermissionCheckResult {
        final String checkingPermission;
        final int requestCode;
        final boolean permissionRationaleShown;
        final boolean valid;
        final boolean granted;
        final boolean dontAskAgainChecked;
        final boolean permissionSettingsPromptShown;

        /**
         * results must be at least as long as permissions, or the loop fails with an index error.
         * For example, {CAMERA} with {DENIED}, no rationale shown and shouldShow false gives
         * valid, not granted, don't-ask-again and prompt shown. The same input with the rationale
         * shown gives no prompt.
         */
        public DefaultPermissionCheckResult(int requestCode, String checkingPermission, boolean permissionRationaleShown, boolean shouldShowPermissionRationale, String[] permissions, int[] results) {
            this.requestCode = requestCode;
            this.checkingPermission = checkingPermission;
            this.permissionRationaleShown = permissionRationaleShown;
            // If a permission appears twice, the last result for it wins.
            final Map<String, Boolean> map = new HashMap<>(permissions.length);
            for (int index = 0, limit = permissions.length; index < limit; ++index) {
                map.put(permissions[index], results[index] == PackageManager.PERMISSION_GRANTED);
            }
            // Empty arrays, as delivered for a cancelled request, make the result invalid.
            this.valid = map.keySet().contains(checkingPermission);
            // valid is checked first so the lookup is never unboxed from a missing entry.
            this.granted = valid && map.get(checkingPermission);
            this.dontAskAgainChecked = !granted && !shouldShowPermissionRationale;
            // The settings prompt is only shown when no rationale was shown this round.
            this.permissionSettingsPromptShown = !permissionRationaleShown && dontAskAgainChecked;
        }

        @Override
        public final boolean isValid() {
            return valid;
        }

        @Override
        public final boolean isGranted() {
            return granted;
        }

        @Override
        public final String getCheckingPermission() {
            return checkingPermission;
        }

        @Override
        public final int getRequestCode() {
            return requestCode;
        }

        @Override
        public final boolean isPermissionRationaleShown() {
            return permissionRationaleShown;
        }

        @Override
        public final boolean isPermissionSettingsPromptShown() {
            return permissionSettingsPromptShown;
        }

        @Override
        public final boolean isDontAskAgainChecked() {
            return dontAskAgainChecked;
        }

    }

}
