/*
 * Lists the entries a navigation drawer can show and maps each one to a title string and an icon
 * drawable. Declaration order is the row order used when no override array is configured, because
 * that fallback takes values() as it stands. Constant names are the keys that override array
 * entries are matched against with valueOf.
 */
package com.garsavex.activities.fragments.navigation;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.garsavex.R;

/**
 * Renaming a constant breaks any override array entry that uses the old name; that entry is then
 * logged and skipped.
 */
@SuppressWarnings("JavadocReference")
public enum NavigationItem {

    /**
     * @see com.garsavex.R.string#login
     */
    LOGIN,

    /**
     * @see com.garsavex.R.string#common_restore_purchases
     */
    RESTORE_PURCHASES,

    /**
     * @see com.garsavex.R.string#nav_drawer_settings
     */
    SETTINGS,

    /**
     * @see com.garsavex.R.string#common_help
     */
    HELP,

    /**
     * @see com.garsavex.R.string#about_dialog_title
     */
    ABOUT_US,

    /**
     * @see com.garsavex.R.string#garsavex_blog_url_template
     */
    GARSAVEX_BLOG,

    /**
     * @see com.garsavex.R.string#nav_drawer_feedback
     */
    FEEDBACK,

    /**
     * @see com.garsavex.R.string#app_prompt_dialog_general_rate_title
     */
    RATE_THE_APP,

    /**
     * @see com.garsavex.R.string#nav_drawer_whats_new
     */
    WHATS_NEW,

    /**
     * @see com.garsavex.R.string#nav_drawer_developer_options
     */
    DEVELOPER_OPTIONS;

    /**
     * Every constant has a case; R.string.empty is returned only for a constant added without one.
     */
    @StringRes
    public int getTitleResId() {
        switch (this) {
            case LOGIN:
                return R.string.login;
            case RESTORE_PURCHASES:
                return R.string.common_restore_purchases;
            case RATE_THE_APP:
                return R.string.app_prompt_dialog_general_rate_title;
            case SETTINGS:
                return R.string.nav_drawer_settings;
            case HELP:
                return R.string.common_help;
            case FEEDBACK:
                return R.string.nav_drawer_feedback;
            case ABOUT_US:
                return R.string.about_dialog_title;
            case GARSAVEX_BLOG:
                return R.string.navigation_item_garsavex_blog;
            case WHATS_NEW:
                return R.string.nav_drawer_whats_new;
            case DEVELOPER_OPTIONS:
                return R.string.nav_drawer_developer_options;
        }

        // Java requires a return after an enum switch even when every constant has a case.
        return R.string.empty;
    }

    /**
     * Like getTitleResId, every constant has a case here, and R.drawable.empty covers a constant
     * added without one.
     */
    @DrawableRes
    public int getIconResId() {
        switch (this) {
            case LOGIN:
                return R.drawable.ic_account_circle_grey600_24dp;
            case RESTORE_PURCHASES:
                return R.drawable.ic_shopping_cart_grey600_24dp;
            case RATE_THE_APP:
                return R.drawable.ic_stars_grey600_24dp;
            case SETTINGS:
                return R.drawable.ic_settings_grey600_24dp;
            case HELP:
                return R.drawable.ic_help_grey600_24dp;
            case FEEDBACK:
                return R.drawable.ic_loyalty_grey600_24dp;
            case ABOUT_US:
                return R.drawable.ic_info_grey600_24dp;
            case GARSAVEX_BLOG:
                return R.drawable.ic_web_grey600_24dp;
            case WHATS_NEW:
                return R.drawable.ic_description_grey600_24dp;
            case DEVELOPER_OPTIONS:
                return R.drawable.ic_developer_mode_grey600_24dp;
        }

        return R.drawable.empty;
    }
}
