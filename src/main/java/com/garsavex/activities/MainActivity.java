package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.activities.fragments.WelcomeFragment;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.guide.PackageGridFragment;
import com.garsavex.notification.PushNotificationHandler;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The start screen: a pager of the start screen pages configured in R.array.start_screen_pages
 * (names of {@link StartScreenPage}) with a tab strip, and the navigation drawer. It handles the
 * clicks on push and CRM notifications that reach it through Main and DeeplinkHandlerActivity, and
 * checks once per start whether the offline maps need an upgrade.
 */
public class MainActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener
{
    private static final String KEY_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";
    private static final String KEY_PUSH_NOTIFICATION_HAS_DETAILS = "PUSH_NOTIFICATION_HAS_DETAILS";

    /**
     * The pages the start screen can show, each named in R.array.start_screen_pages.
     */
    public enum StartScreenPage
    {
        WELCOME,
        GUIDES,
        SPECIAL_OFFERS;

        private AbstractFragment newFragment()
        {
            switch (this)
            {
                case WELCOME:
                    return new WelcomeFragment();
                case GUIDES:
                    return new AllGuidesGridFragment();
                default:
                    return new PackageGridFragment();
            }
        }
    }

    /**
     * Selects a page of the start screen. Posted sticky, it also selects the page of a start
     * screen that is created later.
     */
    public static class StartScreenPageSelectedEvent
    {
        private final StartScreenPage mPage;

        public StartScreenPageSelectedEvent(StartScreenPage page)
        {
            mPage = page;
        }

        public StartScreenPage getPage()
        {
            return mPage;
        }
    }

    /**
     * Implemented by start screen pages whose content shows through the app bar and tab strip at
     * times, e.g. while a cover image is in view.
     */
    public interface StartScreenNavigationTransparencyUser
    {
        boolean requiresNavigationTransparency(Context applicationContext);
    }

    private List<StartScreenPage> mPages;
    private ViewPager mPager;
    private StartScreenPagerAdapter mPagerAdapter;
    private View mNavigationContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_main);

        mNavigationContainer = findViewById(R.id.navigation_container);
        final Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);
        setTitle(R.string.app_name);

        mPages = new ArrayList<>();
        for (String pageName : getResources().getStringArray(R.array.start_screen_pages))
        {
            mPages.add(StartScreenPage.valueOf(pageName));
        }

        mPager = (ViewPager) findViewById(R.id.MainActivity_Pager);
        // Keeps every page alive, so switching tabs does not reload the pages.
        mPager.setOffscreenPageLimit(mPages.size());
        mPagerAdapter = new StartScreenPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        final SlidingTabLayout tabBar = (SlidingTabLayout) findViewById(R.id.garsavex_TabStrip);
        tabBar.setCustomTabView(R.layout.tab, R.id.Tab_Title);
        tabBar.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.tab_bar_tab_selection_indicator));
        tabBar.setDistributeEvenly(true);
        tabBar.setOnPageChangeListener(this);
        tabBar.setViewPager(mPager);

        updateNavigationTransparency();

        // A recreated screen has handled its intent and checked the maps already.
        if (savedInstanceState == null)
        {
            handleNotificationIntent(getIntent());
            MapUpgradeFragment.checkForMapsUpgrade(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Sticky, so a page selected before this screen existed is shown now.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected boolean shouldShowDrawerToggle()
    {
        return true;
    }

    /**
     * The primary colour goes to the container of app bar and tab strip instead, which may turn
     * transparent.
     */
    @Override
    protected boolean shouldApplyPrimaryColorToAppBar()
    {
        return false;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(StartScreenPageSelectedEvent event)
    {
        EventBus.getDefault().removeStickyEvent(event);
        final int index = mPages.indexOf(event.getPage());
        // A page that is not configured is ignored.
        if (index >= 0)
        {
            mPager.setCurrentItem(index);
        }
    }

    /**
     * Push notifications with details are looked up on the server and then acted upon; CRM
     * notifications are handed to their handler. A push notification is handled only once.
     */
    private void handleNotificationIntent(Intent intent)
    {
        final Set<String> categories = intent.getCategories();
        if (categories != null && categories.contains(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER))
        {
            TwNotificationManager.onNotificationClicked(this, intent);
        }
        else if (intent.hasExtra(KEY_PUSH_NOTIFICATION_ID))
        {
            final int pushNotificationId = intent.getIntExtra(KEY_PUSH_NOTIFICATION_ID, 0);
            if (TwNotificationManager.isPendingNotification(pushNotificationId))
            {
                TwNotificationManager.clearPendingNotification(pushNotificationId);
                if (intent.getBooleanExtra(KEY_PUSH_NOTIFICATION_HAS_DETAILS, false))
                {
                    new PushNotificationHandler(this, getLanguage(), pushNotificationId).handle();
                }
            }
        }
    }

    @Override
    public void onMainScrollableViewScrolled(float dy)
    {
        super.onMainScrollableViewScrolled(dy);
        updateNavigationTransparency();
    }

    /**
     * The app bar and tab strip are transparent while the current page asks for it.
     */
    private void updateNavigationTransparency()
    {
        final Fragment page = mPagerAdapter.getPage(mPager.getCurrentItem());
        final boolean transparent = page instanceof StartScreenNavigationTransparencyUser
                && ((StartScreenNavigationTransparencyUser) page).requiresNavigationTransparency(getApplicationContext());
        mNavigationContainer.setBackgroundColor(transparent ? Color.TRANSPARENT : getPrimaryColor());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        updateNavigationTransparency();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    private final class StartScreenPagerAdapter extends FragmentPagerAdapter
    {
        private final SparseArray<AbstractFragment> mPageFragments = new SparseArray<>();

        StartScreenPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mPages.get(position).newFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After recreation this returns the page the fragment manager restored.
            final AbstractFragment page = (AbstractFragment) super.instantiateItem(container, position);
            mPageFragments.put(position, page);
            return page;
        }

        @Override
        public int getCount()
        {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The tabs are built before the pages are added; the titles come from resources only.
            return mPages.get(position).newFragment().getTitle(getResources());
        }

        /**
         * @return the fragment of the page at the given position, or null while it is not added
         */
        AbstractFragment getPage(int position)
        {
            return mPageFragments.get(position);
        }
    }
}
