/*
 * Upsell screen that tints its content and primary color with a mix of a slide color and dark grey
 * and shows a two-part title. Tapping the button reports an unlimited-upsell intent to the API,
 * then opens Main in the container app when that package is installed, or an external URL intent
 * otherwise. The launch waits 500 ms behind a waiting dialog with the orientation locked, and is
 * skipped if the view has been destroyed in the meantime.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.network.api.SetUpsellIntentRequest;

public class MiniappContainerUnlimitedUpsellFragment extends AbstractFragment
{

  @Override protected int getContentViewResourceId()
  {
    return R.layout.fragment_miniapp_container_unlimited_upsell;
  }

  @SuppressLint("SetTextI18n")
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    mContentView = super.onCreateView(inflater, container, savedInstanceState);

    // The fragment itself is the listener; onClick tells the button apart by its view id.
    mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_button_get_container).setOnClickListener(this);

    final int color = ColorManager.mix(ContextCompat.getColor(getActivity(), R.color.miniapp_container_unlimited_upsell_slide_1), ContextCompat.getColor(getActivity(), R.color.darker_grey));
    mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_content).setBackgroundColor(color);
    TextView slidePageTitle = ((TextView) mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_slide_page_title));
    slidePageTitle.setText(getString(R.string.miniapp_container_unlimited_upsell_screen_title) + ":\n" +
            getString(R.string.miniapp_container_unlimited_upsell_title_slide_1));

    setPrimaryColor(color);

    return mContentView;
  }

  @Override public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.miniapp_container_unlimited_upsell_fragment_button_get_container:
        User user = UserAccountManager.getInstance().getSignedInUser();
        final int singleGuideAppGuideId = getResources().getInteger(R.integer.single_guide_app_guide_id);
        // Sent asynchronously before navigating; with no signed-in user the identity provider is
        // passed as null.
        ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(), getLanguage(), singleGuideAppGuideId, user != null ? user.getIdentityProvider() : null,
                SetUpsellIntentRequest.UpsellIntentType.UNLIMITED_UPSELL);
        final String packageName = getString(R.string.application_id_container_app);
        Intent intent;
        if (ActivityHelper.isAppInstalled(getApplicationContext(), packageName))
        {
          intent = new Intent();
          // Targets a class with the same name as this app's Main, inside the container app's
          // package.
          ComponentName component = new ComponentName(packageName, Main.class.getName());
          intent.setComponent(component);
        }
        else
        {
          intent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_unlimited));
        }
        // NEW_TASK is ORed in so any flags already set on the intent are kept.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent finalIntent = intent;

        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();
        // The runnable is posted on the content view and runs after 500 ms; the isViewDestroyed
        // check stops the dismiss, unlock and launch once the view is gone.
        mContentView.postDelayed(new Runnable()
        {
          @Override public void run()
          {
            if (!isViewDestroyed())
            {
              dismissWaitingDialog();
              ActivityHelper.unlockOrientation(getActivity());
              startActivity(finalIntent);
            }
          }
        }, 500);
        break;
    }
  }
}
