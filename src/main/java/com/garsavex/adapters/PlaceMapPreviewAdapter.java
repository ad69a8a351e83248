/*
 * Drives a map callout: the constructor caches its child views and hides the container,
 * showPreview fills title, trimmed description and subtitle and fades it in, and hidePreview fades
 * it out and sets it GONE 500 ms later unless it was shown again. The location-id overload loads
 * the place from the guide database and builds a distance and category subtitle, while
 * showGeneralPreview takes ready texts and clears the current location. In selection mode a select
 * button replaces the route button, and toggleSelection swaps its icon between a hide and a reveal
 * animation. The two transport-type methods swap the button area for a transport row and back, and
 * both use the geometry stored in fabRect.
 */
package com.garsavex.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.Texts;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

public class PlaceMapPreviewAdapter {

	/**
	 * Longer descriptions are cut to their first 300 characters by both showPreview methods and by
	 * updateText.
	 */
	public static final int PREVIEW_DESCRIPTION_MAX_CHARS = 300;

	/**
	 * Tells that there is currently no preview location
	 */
	public static final int NO_PREVIEW_LOCATION_ID = Integer.MIN_VALUE;

	/**
	 * Fixed at construction. In setupPreview it decides whether the select button or the route
	 * button is visible.
	 */
	private final boolean selectionMode;
	
	private View mPreview;
	private TextView mTitle, mDescription, mSubtitle;
	private View mColorBar;
	private View mFabContainer;
	private View mTopShadow;
	private View mFabRoute, mSpacingFab;
	private ImageView mFabSelect;
	private View mRoutingTransportTypeContainer;
	private View mPreviewRestrictionOverlay;
	/**
	 * Set by the first showPreview and cleared by hidePreview. The delayed hide checks it, so a
	 * show that comes within the 500 ms fade keeps the view visible.
	 */
	private boolean mShowing;

	private Interpolator mAnimationInterpolator;

	/**
	 * whether the preview is showing the transport type or not
	 */
	private boolean mIsShowingTransportTypes;

	/**
	 * info about the current location
	 */
	private Location mCurrentLocation;
	/**
	 * 0 after hidePreview or showGeneralPreview, otherwise the id last passed to showPreview(int,
	 * int).
	 */
	private int mCurrentLocationId;

	/**
	 * just keep a copy of the rect during animations
	 */
	private Rect fabRect = new Rect();
	/**
	 * Read from the enable_routing boolean resource. It gates the visibility of the button area
	 * and both transport-type animations.
	 */
	private boolean mShowRoutingButton;
	private DistanceFormatter mDistanceFormatter;
	private int mDescriptionColorDefault, mDescriptionColorCallToAction;
	/**
	 * Only read when the select button is drawn, so a change through setSelected shows on the next
	 * showPreview or toggleSelection.
	 */
	private boolean selected;
	/**
	 * Enables the select button and picks the full or the faded done icon when selected.
	 */
	private boolean selectionModifiable;
	private Drawable selectedIcon;
	private Drawable selectedDisabledIcon;
	private Drawable addIcon;
	private Guide mGuide;
	private int mDefaultPadding;

	public PlaceMapPreviewAdapter(Guide guide, View previewContainer, boolean selectionMode) {
		this.selectionMode = selectionMode;
		Context context = previewContainer.getContext();
		mGuide = guide;
		mPreview = previewContainer;
		// 16 dp converted to pixels with the screen density, for example 32 px at density 2.0.
		mDefaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mPreview.getResources().getDisplayMetrics());
		mAnimationInterpolator = new AccelerateDecelerateInterpolator();

		mShowRoutingButton = mPreview.getResources().getBoolean(R.bool.enable_routing);
		mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
		mDescriptionColorDefault = previewContainer.getResources().getColor(R.color.secondary_text_dark);
		mDescriptionColorCallToAction = previewContainer.getResources().getColor(R.color.color_accent);

		selectedIcon = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp);
		// mutate() gives this drawable its own state, so setAlpha(165) of 255 fades only this copy
		// and not selectedIcon, which is loaded from the same resource.
		selectedDisabledIcon = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp).mutate();
		selectedDisabledIcon.setAlpha(165);
		addIcon = ContextCompat.getDrawable(context, R.drawable.ic_add_white_24dp);
		// Runs last because setupPreview reads selectionMode and mShowRoutingButton, which must
		// already be set.
		setupPreview();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Flips the flag and hides the button area in a 150 ms circular animation. 200 ms later it
	 * swaps the background and the icon (selectedIcon or addIcon) while the area is hidden, then
	 * reveals it again.
	 */
	public void toggleSelection() {
		this.selected = !selected;

		// Only the width and height of the rect are used, so the animation centre is half the
		// button size, for example (28, 28) for a 56 x 56 button.
		mFabSelect.getGlobalVisibleRect(fabRect);
		// A radius equal to the container width covers the whole container from that centre.
		final int radius = mFabContainer.getWidth();
		Animator hideAnimator = ViewHelper.createCircularRevealWithFadeFallback(
				mFabContainer,
				false,
				fabRect.width() / 2,
				fabRect.height() / 2,
				radius,
				150);

		hideAnimator.start();

		// The 200 ms delay outlasts the 150 ms hide, so the new icon never shows before the reveal
		// starts.
		mFabContainer.postDelayed(new Runnable() {
			public void run() {
				mFabSelect.setBackgroundResource(selected ? R.drawable.selector_fab_dark_accent_secondary : R.drawable.selector_fab_dark_accent);
				mFabSelect.setImageDrawable(selected ? selectedIcon : addIcon);
				Animator circularReveal = ViewHelper.createCircularRevealWithFadeFallback(
						mFabContainer,
						true,
						fabRect.width() / 2,
						fabRect.height() / 2,
						radius,
						150);
				circularReveal.start();
			}
		}, 200);
	}

	public void setSelectionModifiable(boolean selectionModifiable) {
		this.selectionModifiable = selectionModifiable;
	}

	private void setupPreview() {
		// hide it
		mPreview.setVisibility(View.GONE);

		// find all subviews
		mFabContainer = mPreview.findViewById(R.id.Fab_Container);
		mTopShadow = mPreview.findViewById(R.id.MapLocationPreview_TopShadow);
		mRoutingTransportTypeContainer = mPreview.findViewById(R.id.Routing_TransportTypeContainer);
		mSpacingFab = mPreview.findViewById(R.id.Spacing_Fab);


		// The button area and its spacer are shown when either selection or routing is on.
		mFabContainer.setVisibility((selectionMode || mShowRoutingButton) ? View.VISIBLE : View.GONE);
		mSpacingFab.setVisibility((selectionMode || mShowRoutingButton) ? View.VISIBLE : View.GONE);

		mTitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Title);
		mDescription = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Text);
		mSubtitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Subtitle);
				
		mColorBar = mPreview.findViewById(R.id.MapLocationPreview_ColorBar);

		mPreviewRestrictionOverlay = mPreview.findViewById(R.id.PreviewRestriction_SscOverlay);
		
		mFabRoute = mFabContainer.findViewById(R.id.Fab_Route);
		mFabSelect = (ImageView) mFabContainer.findViewById(R.id.Fab_Select);

		// Exactly one of the route and select buttons is visible, depending on selectionMode.
		mFabRoute.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
		mFabSelect.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Performs the hiding animation for the callout shown at the map
	 */
	public void hidePreview() {
		// Resets state at once, so isShowing and getCurrentLocationId report the hidden state
		// while the fade is still running.
		mCurrentLocationId = 0;
		mShowing = false;
		mIsShowingTransportTypes = false;
		// Waits for the 500 ms fade. It skips the GONE step if a showPreview call set mShowing
		// again in the meantime.
		mPreview.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mShowing) {
					mPreview.setVisibility(View.GONE);
				}
			}
		}, 500);
		mPreview.animate().alpha(0).setDuration(500).start();
	}

	/**
	 * Performs showing animation for the callout shown at the map
	 * 
	 */
	public void showPreview(int locationId, int color) throws SQLException {

		// The sentinel means there is nothing to show. The method returns and leaves the current
		// preview unchanged.
		if (locationId == NO_PREVIEW_LOCATION_ID)
			return;

		mCurrentLocationId = locationId;

		// location stuff
		mCurrentLocation = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
				.getLocationDao()
				.findLocation(locationId, mGuide.getGuideId(), mGuide.getTripId());

		// check if we need to display the overlay
		RestrictedPoiDisplayMode previewRestnrictionMode = RestrictedPoiDisplayMode.LOCKED;
		PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
		previewRestnrictionMode = previewRestrictionManager.getRestrictedPoiDisplayMode();
		boolean guideIsRestricted = previewRestrictionManager.isGuideRestricted();
		boolean isPoiRestrictable = mCurrentLocation.isPreviewRestrictable();
		// The lock overlay appears only when the place can be restricted, the guide is restricted
		// and the display mode is LOCKED.
		boolean showRestrictionOverlay = isPoiRestrictable && previewRestrictionManager.isGuideRestricted() &&
				(previewRestnrictionMode == RestrictedPoiDisplayMode.LOCKED);
		mPreviewRestrictionOverlay.setVisibility(showRestrictionOverlay ? View.VISIBLE : View.GONE);

		// texts
		Texts texts = mCurrentLocation.getTexts(mGuide.getLanguage());
		String title = texts.getName();
		String description = texts.getDescription();
		String teaser = texts.getTeaser();

		// In a restricted guide under any mode other than LOCKED the description is blanked.
		// Otherwise an empty or null description falls back to the teaser, or to "", so the length
		// check below never sees null.
		if (guideIsRestricted && previewRestnrictionMode != RestrictedPoiDisplayMode.LOCKED) {
			description = "";
		} else if (TextUtils.isEmpty(description)) {
			if (!TextUtils.isEmpty(teaser)){
				description = teaser;
			} else {
				description = "";
			}
		}

		// cut short
		if (description.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
			description = description.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
		}

		String type = StringUtils.capitalize(texts.getCategorySubName());
		// the subtitle stays empty when the poi has no usable position
		String subtitle = "";

		android.location.Location androidLocation = mCurrentLocation.getAndroidLocation();
		// A latitude or longitude of exactly 0 counts as having no position, so the subtitle stays
		// empty.
		if (androidLocation != null && androidLocation.getLatitude() != 0 && androidLocation.getLongitude() != 0) {
			android.location.Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
			if (lastKnownLocation != null) {
				// The distance in metres from the last known fix is formatted and followed by " |
				// " and the category. Without a fix the subtitle is the category alone.
				subtitle = mDistanceFormatter.format(lastKnownLocation.distanceTo(androidLocation), DistanceUnit.METERS) + " | " + type;
			} else {
				subtitle = type;
			}
		}

		// Location previews are always clickable and never use the call-to-action colour.
		showPreview(title, description, subtitle, color, false, true);
	}

	/**
	 * Similar to {@link #showPreview(int, int)} but for "general preview" (e.g. for content zero hour location, or search result)
	 */
	public void showGeneralPreview(String title, String description, String subtitle, int color, boolean descriptionIsCallToAction) {

		// Clears the location, so getCurrentLocation returns null and getCurrentLocationId returns
		// 0, and removes any lock overlay left by an earlier place.
		mCurrentLocation = null;
		mCurrentLocationId = 0;
		mPreviewRestrictionOverlay.setVisibility(View.GONE);

		showPreview(title, description, subtitle, color, descriptionIsCallToAction, true);
	}

	private void showPreview(String title, String description, String subtitle, int color, boolean descriptionIsCallToAction, boolean clickable) {
        // Fades in only when the preview is hidden. A call while it is showing just replaces the
        // content.
        if (!mShowing) {
            mPreview.setVisibility(View.VISIBLE);
			mPreview.setAlpha(0);
			mPreview.animate().alpha(1).setDuration(500).start();
            mShowing = true;
		}

		// just in case ...
		mTopShadow.setAlpha(1.0f);
		// Undoes what the transport-type animations change: the shadow and button area go back to
		// full alpha, the transport row is hidden and its flag is cleared.
		mFabContainer.setAlpha(1.0f);
		// The buttons are restored only when routing is on. In selection mode without routing, the
		// visibility set by setupPreview stays as it is.
		if(mShowRoutingButton){
			mFabContainer.setVisibility(View.VISIBLE);
			mSpacingFab.setVisibility(View.VISIBLE);
		}
		mRoutingTransportTypeContainer.setVisibility(View.GONE);
		mIsShowingTransportTypes = false;

		// make preview visible
		mPreview.setVisibility(View.VISIBLE);

		// The clickable flag of the location row is set on every show.
		View item = mPreview.findViewById(R.id.MapLocationPreview_LocationContainer);
		item.setClickable(clickable);
		mShowing = true;

		// set title
		mTitle.setText(title);

		// cut long texts
		if (description != null) {
			if (description.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
				description = description.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
			}
		} else {
			description = "";
		}

		// set description
		if (TextUtils.isEmpty(description)) {
			// An empty description is hidden rather than left as a blank line.
			mDescription.setVisibility(View.GONE);
		} else {
			mDescription.setText(description);
			mDescription.setVisibility(View.VISIBLE);
			// General previews may show the description in the accent colour as a call to action.
			// Otherwise the default secondary colour is used.
			mDescription.setTextColor(descriptionIsCallToAction ? mDescriptionColorCallToAction : mDescriptionColorDefault);
		}

		mColorBar.setBackgroundColor(color);

		// set subtitle (category and distance to current location)
		mSubtitle.setText(subtitle);
		// The subtitle is hidden when empty, which happens for places without a usable position.
		mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
		// When selected, the button uses the secondary background. The icon is add when not
		// selected, full done when modifiable and faded done when not modifiable. The button is
		// disabled when not modifiable.
		mFabSelect.setBackgroundResource(selected ? R.drawable.selector_fab_dark_accent_secondary : R.drawable.selector_fab_dark_accent);
		mFabSelect.setImageDrawable(!selected ? addIcon
				: selectionModifiable ? selectedIcon : selectedDisabledIcon);
		mFabSelect.setEnabled(selectionModifiable);
	}

	/* No hide and showpreview here (e.g. for selection map) */
	public void updateText(int color, String title, String description, String subtitle) {

		// update stuff here
		mTitle.setText(title);

		// cut long texts
		if (description != null) {
			// Applies the same trimming as showPreview but leaves visibility, mShowing and the
			// button state alone, so the caller must have shown the preview already.
			if (description.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
				description = description.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
			}
		} else {
			description = "";
		}

		// set description
		if (TextUtils.isEmpty(description)) {
			mDescription.setVisibility(View.GONE);
		} else {
			mDescription.setText(description);
			mDescription.setVisibility(View.VISIBLE);
			// Always uses the default colour, with no call-to-action option.
			mDescription.setTextColor(mDescriptionColorDefault);
		}

		mColorBar.setBackgroundColor(color);
		
		// set subtitle (category and distance to current location)
		mSubtitle.setText(subtitle);
		mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
	}

	/**
	 * the content zero hour location map with the preview for the starting location displays the transport type selection for routing the
	 * user to the guide start
	 * 
	 * This method animates the preview rows inwards the screen and replaces them with the transport type selection
	 */
	public void showRoutingTransportTypes() {
		// With routing disabled only a warning is logged, and no flag or view changes.
		if(!mShowRoutingButton){
			TwLog.w(getClass(), "Routing is disabled in the config!");
		} else {
			mIsShowingTransportTypes = true;
			// The route button size captured here is reused by hideRoutingTransportTypes for its
			// animation centres.
			mFabRoute.getGlobalVisibleRect(fabRect);
			final int radius = mFabContainer.getWidth();
			Animator hideAnimator = ViewHelper.createCircularRevealWithFadeFallback(
					mFabContainer,
					false,
					fabRect.width() / 2,
					fabRect.height() / 2,
					radius,
					300);
			hideAnimator.start();

			// The shadow is hidden at once and fades back in once the transport row starts to
			// appear.
			mTopShadow.setAlpha(0.0f);

			// After the 300 ms hide, the row is revealed from the route button's centre. The x is
			// the preview width minus the container width plus half the button width, for example
			// 1080 - 200 + 56 = 936, at the row's bottom edge, with a radius of the full preview
			// width.
			mFabContainer.postDelayed(new Runnable() {
				public void run() {
					final Animator showAnimator = ViewHelper.createCircularRevealWithFadeFallback(
							mRoutingTransportTypeContainer,
							true,
							mPreview.getWidth() - mFabContainer.getWidth() + (fabRect.width() / 2),
							mRoutingTransportTypeContainer.getHeight(),
							mPreview.getWidth(),
							300);

					showAnimator.start();
					mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(1.0f).setDuration(300).start();
					mSpacingFab.setVisibility(View.GONE);
				}
			}, 300);
		}
	}

	public void hideRoutingTransportTypes() {
		if(!mShowRoutingButton){
			TwLog.w(getClass(), "Routing is disabled in the config!");
		} else {
			// set hiding flag here
			mIsShowingTransportTypes = false;
			final int radius = mFabContainer.getWidth();
			// This plays the reveal in reverse from the same centre and radius that
			// showRoutingTransportTypes used.
			Animator hideAnimator = ViewHelper.createCircularRevealWithFadeFallback(
					mRoutingTransportTypeContainer,
					false,
					mPreview.getWidth() - mFabContainer.getWidth() + (fabRect.width() / 2),
					mRoutingTransportTypeContainer.getHeight(),
					mPreview.getWidth(),
					300);
			hideAnimator.start();

			mTopShadow.setAlpha(1.0f);
			// The shadow fades out while the row shrinks, and fades back in once the buttons are
			// revealed 300 ms later.
			mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(0.0f).setDuration(300).start();

			mFabContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(1.0f).setDuration(300).start();
					// The spacer removed when the transport row appeared is restored before the
					// button area is revealed again.
					mSpacingFab.setVisibility(View.VISIBLE);
					final Animator showAnimator = ViewHelper.createCircularRevealWithFadeFallback(
							mFabContainer,
							true,
							fabRect.width() / 2,
							fabRect.height() / 2,
							radius,
							300);
					showAnimator.start();
				}
			}, 300);
		}
	}

	public boolean isShowing() {
		return mShowing;
	}
	
	public boolean isShowingTransportTypes() {
		return mIsShowingTransportTypes;
	}

	public int getCurrentLocationId() {
		return mCurrentLocationId;
	}
	
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}
}
