package com.garsavex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.fragments.WebViewFragment;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

/**
 * Builds the intents the app starts other screens and apps with, and runs small activity chores.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Keeps the screen in its current orientation until {@link #unlockOrientation(Activity)}.
     */
    public static void lockOrientation(Activity activity) {
        Activities.lockOrientation(activity);
    }

    public static void unlockOrientation(Activity activity) {
        Activities.unlockOrientation(activity);
    }

    /**
     * Call right after startActivity: the new screen slides in from the bottom.
     */
    public static void transitionSlideUp(Activity activity) {
        Activities.transitionSlideUp(activity);
    }

    /**
     * Call right after finish: the screen slides out to the bottom.
     */
    public static void transitionSlideDown(Activity activity) {
        Activities.transitionSlideDown(activity);
    }

    /**
     * The started screen takes the colour as its primary colour.
     */
    public static void addPrimaryColorToIntent(int primaryColor, Intent intent) {
        intent.putExtra(AbstractFragmentActivity.KEY_PRIMARY_COLOR, primaryColor);
    }

    /**
     * Opens the URL in whichever app handles it, usually the browser.
     */
    public static Intent createExternalUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Opens the URL inside the app. With useExternalBrowser, links tapped on the page open in the
     * browser.
     */
    public static Intent createWebViewUrlIntent(Context context, String url, String title, boolean useExternalBrowser) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewFragment.URL_KEY, url);
        intent.putExtra(WebViewFragment.TITLE_KEY, title);
        intent.putExtra(WebViewFragment.KEY_USE_EXTERNAL_BROWSER, useExternalBrowser);
        return intent;
    }

    /**
     * The system's settings screen of this app, where the user can grant permissions.
     */
    public static Intent createAppSettingsScreenIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    /**
     * The guide's start screen.
     */
    public static Intent createCoverflowIntent(Fragment fragment, Guide guide) {
        return GuideStartActivity.newIntent(guide, fragment.getActivity());
    }

    public static Intent createDialerIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
    }

    /**
     * A new mail to one recipient in the user's mail app.
     */
    public static Intent createEmailIntent(Context context, String recipient, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Lets the user pick a mail app and starts a mail with an HTML body and an optional
     * attachment.
     *
     * @param recipients null for none.
     * @param attachment null for none.
     */
    public static void sendEmail(Activity activity, String[] recipients, String subject, String htmlBody, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens the user's mail app at its inbox, or null when no mail app is installed.
     */
    public static Intent newEmailClientChooserIntent(Context context) {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * This app's page in the app store.
     */
    public static Intent createPlayStoreIntent(Context context) {
        return createPlayStoreIntent(context, BuildConfig.APPLICATION_ID);
    }

    /**
     * The given app's page in the app store.
     */
    public static Intent createPlayStoreIntent(Context context, String packageName) {
        return createExternalUrlIntent(context.getString(R.string.app_store_app_link) + packageName);
    }

    /**
     * Lets the user pick an app to share the text with.
     */
    public static Intent createShareIntent(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, null);
    }

    /**
     * The release notes of the app in the given language, inside the app.
     */
    public static Intent createWhatsNewIntent(Context context, Language language) {
        return createWebViewUrlIntent(context, context.getString(R.string.whats_new_url, language.getKey()),
                context.getString(R.string.nav_drawer_whats_new), true);
    }

    /**
     * The help centre in the browser.
     */
    public static Intent getHelpIntent(Context context) {
        return createExternalUrlIntent(context.getString(R.string.help_center_url));
    }

    /**
     * A mail to the feedback address carrying the device details support needs.
     */
    public static Intent getSendFeedbackIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", context.getString(R.string.feedback_email_address), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.nav_drawer_feedback));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(DeviceInfo.getInstance().getDeviceInfoHtml(context)));
        return intent;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads a dimension resource holding a plain float (format="float").
     */
    public static float getFloatResource(@DimenRes int resId, Context context) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value.getFloat();
    }
}
