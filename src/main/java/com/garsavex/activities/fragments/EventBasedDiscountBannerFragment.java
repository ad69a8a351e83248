/*
 * Shows a bottom banner with a live countdown for a time-limited discount and opens the purchase
 * screen for the discounted item when tapped. onDiscountStateChanged is the single decision point,
 * run when the view is created, on discount start and end events, and when the countdown finishes.
 * It shows the banner only if the handler returns an item and promo text and the current time lies
 * in the half-open window [start, end). Showing starts a DiscountCountdownTimer and slides the
 * view up. Hiding slides it down and sets it GONE 400 ms later. Each transition is reported to an
 * optional listener. EventBus registration and the timer live from onCreateView to onDestroyView.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.StringUtils;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.EventBasedDiscountEndedEvent;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.EventBasedDiscountStartedEvent;

import de.greenrobot.event.EventBus;

public class EventBasedDiscountBannerFragment extends AbstractFragment
{
    private TextView mTimerText;
    /**
     * A non-null timer marks the banner as shown: onDiscountStarted does nothing while it is set,
     * and hide clears it so a later start can create a new one.
     */
    private DiscountCountdownTimer mCountDownTimer;
    private EventBasedDiscountBannerListener mListener;
    private PurchasableItem mPurchasableItem;
    private EventBasedDiscountHandler mEventBasedDiscountHandler;

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_event_based_discount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and released in onDestroyView.
        mEventBasedDiscountHandler = new EventBasedDiscountHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        mTimerText = (TextView) findViewById(R.id.event_based_discount_banner_fragment_timer);
        findViewById(R.id.event_based_discount_banner_fragment_selector).setOnClickListener(this);

        // The state is evaluated before registering for events, so the banner's first visibility
        // is set directly rather than waiting for an event.
        onDiscountStateChanged();

        EventBus.getDefault().register(this);
        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        EventBus.getDefault().unregister(this);
        mListener = null;
        mContentView.removeCallbacks(null);
        // Cancelling stops onFinish from calling onDiscountStateChanged after the view is gone.
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mTimerText = null;
        mEventBasedDiscountHandler = null;
        mPurchasableItem = null;
        super.onDestroyView();
    }

    private void onDiscountStateChanged()
    {
        // Event handlers and the timer can fire after the view is destroyed, so nothing is touched
        // then.
        if (isViewDestroyed() == false)
        {
            final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
            mPurchasableItem = mEventBasedDiscountHandler.getDiscountedPurchasableItem(serverConfig,
                    DataController.getInstance().getUserSharedPreferences());
            if (mPurchasableItem == null)
            {
                hide();
            }
            else
            {
                final String discountPromoText = mEventBasedDiscountHandler.getDiscountPromoText(serverConfig);
                if (discountPromoText == null)
                {
                    hide();
                }
                else
                {
                    final long startTime = mEventBasedDiscountHandler.getDiscountStartTime(mPurchasableItem.getInAppProductId());
                    final long endTime = mEventBasedDiscountHandler.getDiscountEndTime(mPurchasableItem.getInAppProductId());
                    final long now = System.currentTimeMillis();
                    // The end is exclusive: with start 1000, end 5000 and now 3000 the banner
                    // shows with 2000 ms remaining, while at now 5000 it hides.
                    if (startTime <= now && now < endTime)
                    {
                        onDiscountStarted(endTime - now, discountPromoText);
                    }
                    else
                    {
                        hide();
                    }
                }
            }
        }
    }

    private void hide()
    {
        mCountDownTimer = null;
        if (isViewDestroyed() == false)
        {
            // Posted so the view has been laid out and getHeight returns its real height;
            // translating by that height slides it fully below its own position.
            mContentView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isViewDestroyed() == false)
                    {
                        mContentView.animate()
                                .translationY(mContentView.getHeight())
                                .setDuration(300)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                    }
                }
            });

            // The 400 ms delay outlasts the 300 ms slide, so GONE and the hidden notice come after
            // the animation ends. Each runnable rechecks isViewDestroyed because the view may be
            // destroyed before it runs.
            mContentView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isViewDestroyed() == false)
                    {
                        mContentView.setVisibility(View.GONE);
                        notifyListener(false);
                    }
                }
            }, 400);
        }
    }

    private void onDiscountStarted(long timeRemaining, String promoText)
    {
        // While a countdown is running, repeated start signals leave the timer and promo text
        // unchanged.
        if (mCountDownTimer == null && isViewDestroyed() == false)
        {
            mCountDownTimer = new DiscountCountdownTimer(timeRemaining, 1000);
            mCountDownTimer.start();
            ((TextView) findViewById(R.id.event_based_discount_banner_fragment_promo_text)).setText(promoText);
            // The view is made VISIBLE with alpha 0 so it gets measured without flashing in place.
            // The posted runnable then moves it down by its measured height and animates it up to
            // 0.
            mContentView.setVisibility(View.VISIBLE);
            mContentView.setAlpha(0);
            mContentView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isViewDestroyed() == false)
                    {
                        mContentView.setAlpha(1);
                        mContentView.setTranslationY(mContentView.getMeasuredHeight());
                        mContentView.animate()
                                .translationY(0)
                                .setDuration(300)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                        notifyListener(true);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.event_based_discount_banner_fragment_selector:
                // The item is null when no discount applies, and the tap is then ignored; "banner"
                // tags the click's origin in analytics.
                if (mPurchasableItem != null)
                {
                    AnalyticsManager.getInstance().logEventDiscountClicked(mPurchasableItem, "banner");
                    startActivity(PurchaseActivity.newPurchaseIntent(
                            mPurchasableItem, PurchaseSource.SALES_PUSH, getActivity()));
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EventBasedDiscountStartedEvent event)
    {
        onDiscountStateChanged();
    }

    public void onEventMainThread(EventBasedDiscountEndedEvent event)
    {
        onDiscountStateChanged();
    }

    private void notifyListener(boolean show)
    {
        // Also guarded on mContentView so late runnables cannot report a view that no longer
        // exists.
        if (mListener != null && mContentView != null)
        {
            if (show)
            {
                mListener.onDiscountBannerShown(mContentView);
            }
            else
            {
                mListener.onDiscountBannerHidden(mContentView);
            }
        }
    }

    /**
     * onDestroyView clears the listener, so it must be set again for each new view.
     */
    public void setEventBasedDiscountBannerListener(EventBasedDiscountBannerListener listener)
    {
        mListener = listener;
    }


    public static interface EventBasedDiscountBannerListener
    {
        public void onDiscountBannerShown(View eventBasedDiscountBanner);

        public void onDiscountBannerHidden(View eventBasedDiscountBanner);
    }

    /**
     * Ticks once per second until the discount's end time. As an inner class it updates mTimerText
     * and re-runs the state check on the fragment.
     */
    private class DiscountCountdownTimer extends CountDownTimer
    {

        public DiscountCountdownTimer(long millisInFuture,
                                      long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // mTimerText is null after onDestroyView, so late ticks are skipped.
            if (mTimerText != null)
            {
                mTimerText.setText(StringUtils.getTimeString(millisUntilFinished));
            }
        }

        @Override
        public void onFinish()
        {
            // At expiry the time has reached the end, so the window check normally fails and the
            // banner hides.
            onDiscountStateChanged();
        }
    }
}
