/*
 * Shows a chapter's HTML in the inherited web view and, when the guide is under preview
 * restrictions and the chapter is not in the user's guide, covers it with a full-screen overlay
 * whose upgrade button opens the purchase screen. onCreateView reads the content, cutoff and
 * chapter from the fragment arguments, wires the overlay and may show the restriction info dialog
 * once. Each onResume registers on the EventBus and runs updateContentViews, which loads
 * restrictions for the current guide if needed, toggles the overlay and chooses how the content is
 * loaded. Restriction and purchase events arrive only between onResume and onPause and re-apply
 * that state.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

public class EssentialsWebViewFragment extends WebViewFragment
{
    /**
     * Argument key for the serialized ServerSideChapter read in onCreateView.
     */
    public static final String KEY_CHAPTER = "CHAPTER";
    /**
     * Argument key for the initial cutoff; Bundle.getInt yields 0 when it is absent.
     */
    public static final String CUTOFF_KEY = "cutoff_length";

    /**
     * Replaced by the restriction manager's essentials character limit whenever the chapter is
     * shown unpurchased.
     */
    private int mCutOffLength;
    private String mOriginalContent;
    private View mPreviewRestrictionOverlay;
    private View mPreviewRestrictionUpgradeButton;

    private ServerSideChapter mServerSideChapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final Bundle args = getArguments();
        // Falls back to an empty string when the argument is missing.
        mOriginalContent = args.getString("webview_content", "");
        mCutOffLength = args.getInt(CUTOFF_KEY);
        mServerSideChapter = (ServerSideChapter) args.getSerializable(KEY_CHAPTER);
        // The overlay lookups follow this call because the view they search is created by the
        // superclass here.
        View rv =  super.onCreateView(inflater, container, savedInstanceState);

        mPreviewRestrictionOverlay = findViewById(R.id.PreviewRestrictionOverlay_FullScreen);

        mPreviewRestrictionOverlay.setOnTouchListener(ViewHelper.newBlockingTouchListener());
        mPreviewRestrictionUpgradeButton = mPreviewRestrictionOverlay.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);
        mPreviewRestrictionUpgradeButton.setOnClickListener(this);
        ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton, getPrimaryColor());

        final Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // The dialog needs a guide that is current, unpurchased, not locked and whose restrictions
        // are loaded. It is skipped after a configuration change so rotating does not show it
        // again. The ad action count must be an exact multiple of the trigger and the quotient a
        // multiple of three: with a trigger of 5, counts 0 and 15 pass (15/5 = 3), while 5 and 10
        // do not. A trigger of 0 throws ArithmeticException.
        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        // show the restriction dialog only on every third ad action trigger
        if (   currentGuide != null
            && isRecreatedAfterConfigChange() == false
            && previewRestrictionManager.areGuideRestrictionsLoaded()
            && previewRestrictionManager.isCurrentGuide(currentGuide)
            && GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) == false
            && previewRestrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED
            && GuideInternalInterstitialAdPresenter.getActionCount() % GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0
            && (GuideInternalInterstitialAdPresenter.getActionCount() / GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3 == 0)
        {
            showPreviewRestrictionInfoDialog(currentGuide, true, false, false, 3);
        }

        return rv;

    }

    private void showPreviewRestrictionOverlay(boolean show)
    {
        mPreviewRestrictionOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the onEventMainThread handlers
        // run on the main thread only while the fragment is resumed.
        EventBus.getDefault().register(this);
        updateContentViews();
    }

    @Override
    public void onPause()
    {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void updateContentViews()
    {
        final PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        Guide currentGuide = DataController.getInstance().getCurrentGuide();

        // Restrictions are reloaded when none are loaded or when the loaded ones belong to a
        // different guide.
        if (previewRestrictionManager.areGuideRestrictionsLoaded() == false || previewRestrictionManager.isCurrentGuide(currentGuide) == false)
        {
            previewRestrictionManager.loadGuideRestrictions(currentGuide);
        }

        // Loaded is checked again after the load call, so restrictions that are still not
        // available count as unrestricted and leave the overlay hidden.
        final boolean isGuideRestricted = previewRestrictionManager.areGuideRestrictionsLoaded() && previewRestrictionManager.isGuideRestricted();

        showPreviewRestrictionOverlay(
                mServerSideChapter.isInMyGuide() == false && isGuideRestricted == true);

        // Content not in the user's guide and not purchased is passed as raw text. Otherwise it is
        // converted with stringToHtml and the footer is emptied.
        if (!mServerSideChapter.isInMyGuide() && !GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()))
        {
            mCutOffLength = previewRestrictionManager.getEssentialsTextCharacterLimit();
            String originalContent = mOriginalContent;

            loadWithContent(originalContent, true);

        }
        else
        {
            loadWithContent(stringToHtml(mOriginalContent), true);
            getFooterContainer().removeAllViews();
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            // Both upgrade buttons open the purchase screen for the current guide with the
            // GUIDE_UPGRADE source; the superclass handles the click first.
            case R.id.PreviewRestrictionOverlay_FullScreen_Upgrade:
            case R.id.ServerSideChapterActivity_UpgradeBtn:
                startActivity(PurchaseActivity.newPurchaseIntent(
                        DataController.getInstance().getCurrentGuide(), PurchaseSource.GUIDE_UPGRADE, getActivity()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // The view references are dropped so a destroyed view hierarchy is not kept alive between
        // view recreations.
        mPreviewRestrictionOverlay = null;
        mPreviewRestrictionUpgradeButton = null;
        super.onDestroyView();
    }

    public void onEventMainThread(GuideRestrictedEvent event)
    {
        final Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // Events for other guides are ignored. The overlay is shown without consulting
        // isGuideRestricted because the event already reports the restriction.
        if (currentGuide != null && event.getGuideId() == currentGuide.getGuideId())
        {
            showPreviewRestrictionInfoDialog(currentGuide, true, false);
            if (mServerSideChapter.isInMyGuide() == false)
            {
                showPreviewRestrictionOverlay(true);
            }
        }
    }

    public void onEventMainThread(ItemPurchasedEvent event)
    {
        final Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // A purchase of the current guide's product rebuilds the content, which takes the
        // purchased branch and loads the full HTML.
        if (currentGuide != null && event.getInAppProductId().equals(currentGuide.getInAppProductId()))
        {
            updateContentViews();
        }
    }

}
