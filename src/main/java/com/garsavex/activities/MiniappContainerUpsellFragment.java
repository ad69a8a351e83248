/*
 * Shows a swipeable series of upsell slides and, when the button is pressed, registers an upsell
 * intent with the server and then opens the container app or its tutorial link. onCreateView reads
 * the start page, an optional page order and an optional first-slide message, builds one page
 * definition and one inflated slide per page, and wires the pager to both this fragment and the
 * circle indicator. onPageSelected keeps mCurrentPage, the swipe hint and the colors in step with
 * the visible slide. onSaveInstanceState stores mCurrentPage so a recreated view reopens on the
 * same slide.
 */
package com.garsavex.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.view.ParallaxPageTransformer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MiniappContainerUpsellFragment extends AbstractFragment implements ViewPager.OnPageChangeListener
{
	/**
	 * Only KEY_CURRENT_PAGE is written to instance state; the other two keys are package-visible
	 * so the activity's newIntent overloads can put them as extras, which arrive here as the
	 * fragment's arguments.
	 */
	private static final String KEY_CURRENT_PAGE = "CURRENT_PAGE";
	static final String KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER = "miniapp_container_upsell_PAGE_ORDER";
	static final String KEY_FIRST_SLIDE_MESSAGE_OVERRIDE = "FIRST_SLIDE_MESSAGE_OVERRIDE";

	private View mSwipeHint;
	private Button mGetContainerButton;

	/**
	 * Index in this list equals the pager position, so onPageSelected can look up a page's color
	 * with the position it receives.
	 */
	private List< MiniappContainerUpsellPage > mPages;
	private int[] mPageOrder;
	private String mFirstSlideMessageOverride;

	private int mCurrentPage;

	/**
	 * Each page color is blended with this grey for the slide background and the primary color,
	 * while the button uses the unblended page color.
	 */
	private int mPastelMixColor;

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_miniapp_container_upsell;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Must run before createPageDefinitions and setCurrentItem, since it sets mPageOrder and
		// mCurrentPage.
		parseArguments( savedInstanceState );

		mPages = createPageDefinitions( mPageOrder );
		mPastelMixColor = ContextCompat.getColor( getActivity(), R.color.darker_grey );

		mSwipeHint = findViewById( R.id.miniapp_container_upsell_fragment_page_swipe_hint );
		mGetContainerButton = (Button)findViewById( R.id.miniapp_container_upsell_fragment_button_get_container );

		ViewPager viewPager = (ViewPager)findViewById( R.id.miniapp_container_upsell_fragment_view_pager );
		CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById( R.id.miniapp_container_upsell_fragment_page_indicator );

		SlidePagerAdapter adapter = new SlidePagerAdapter();
		mGetContainerButton.setOnClickListener( this );
		adapter.setSlideViews( newSlideViews( viewPager, mPages ) );

		ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer();
		// The background moves with factor 2.0 while title, icon and message all share one other
		// factor, so foreground and background shift by different amounts during a swipe.
		pageTransformer.addViewToParallax( new ParallaxPageTransformer.ParallaxTransformInformation( R.id.miniapp_container_upsell_slide_page_background, 2.0f, 2.0f ) );
		pageTransformer.addViewToParallax( new ParallaxPageTransformer.ParallaxTransformInformation( R.id.miniapp_container_upsell_slide_page_title, -101.1986f, -101.1986f ) );
		pageTransformer.addViewToParallax( new ParallaxPageTransformer.ParallaxTransformInformation( R.id.miniapp_container_upsell_slide_page_icon, -101.1986f, -101.1986f ) );
		pageTransformer.addViewToParallax( new ParallaxPageTransformer.ParallaxTransformInformation( R.id.miniapp_container_upsell_slide_page_message, -101.1986f, -101.1986f ) );

		viewPager.setAdapter( adapter );
		viewPager.setPageTransformer( true, pageTransformer );
		// The indicator is added as a second listener so it tracks swipes alongside this fragment.
		viewPager.addOnPageChangeListener( this );
		viewPager.addOnPageChangeListener( pageIndicator );

		viewPager.setCurrentItem( mCurrentPage );	// Set page from saved instance state or arguments.

		pageIndicator.setViewPager( viewPager );

		// Hide page indicator if only a single page defined.
		if ( mPages.size() == 1 )
		{
			pageIndicator.setVisibility( View.GONE );
		}

		//
		// Updates all color-related elements to the current slide's colors..
		//

		onPageSelected( mCurrentPage );

		// Written only on a fresh creation, not when the view is recreated from saved state, so
		// the activity's holdoff check counts from the first display.
		if ( savedInstanceState == null )
		{
			DataController.getInstance().getUserSharedPreferences().setLastShownMiniappContainerUpsell( System.currentTimeMillis() );
		}

		return mContentView;
	}

	/**
	 * Builds the page definitions, in the given order or in the default order if none given.
	 *
	 * @param pageOrder the pages' identifiers in display order, or null
	 * @return the page definitions
	 */
	private List< MiniappContainerUpsellPage > createPageDefinitions( int[] pageOrder )
  {
		// The configured count drives only the zero check and the default order; an explicit order
		// is used at its own length.
		int pageCount = getResources().getInteger( R.integer.miniapp_container_upsell_slide_count );

		if ( pageCount == 0 )
		{
			throw new IllegalStateException( "Signed out account screen opened, but no account intro slides configured!" );
		}

		List< MiniappContainerUpsellPage > pages = new ArrayList<>();

		// Use default order if none specified in arguments..
		if ( pageOrder == null || pageOrder.length == 0 )
		{
			// Default page ids are 1-based: a count of 3 yields pages 1, 2 and 3.
			for ( int pageIdx = 1; pageIdx <= pageCount; pageIdx++ )
			{
				pages.add( MiniappContainerUpsellPage.newInstance( pageIdx, getActivity() ) );
			}
		}
		else
		{
			// Ids are used exactly as given, so a repeated id produces a repeated slide.
			for ( int pageId : pageOrder )
			{
				pages.add( MiniappContainerUpsellPage.newInstance( pageId, getActivity() ) );
			}
		}

	  return pages;
  }

	@Override
	public void onDestroyView()
	{
		// Drops view references so the fragment keeps none after its view is gone.
		mGetContainerButton = null;
		mSwipeHint = null;

		super.onDestroyView();
	}

	/**
	 * Loads parameters from the saved instance state or the fragment's arguments passed from the container activity.
	 *
	 * @param savedInstanceState saved instance state
	 */
	private void parseArguments( Bundle savedInstanceState )
	{
		// The activity passes its intent extras, which may be absent..
		Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

		// Load from saved instance state first..
		Bundle paramsBundle = savedInstanceState != null ? savedInstanceState : arguments;

		// Saved state wins so a rotation keeps the visible slide; without it the arguments are
		// used, and 0 when the key is absent.
		mCurrentPage = paramsBundle.getInt( KEY_CURRENT_PAGE, 0 );

		// Remaining arguments only read from the arguments bundle..
		mPageOrder = arguments.getIntArray( KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER );
		// Page order and message are always read from the arguments, which are kept across
		// recreation, so they need no saving.
		mFirstSlideMessageOverride = arguments.getString( KEY_FIRST_SLIDE_MESSAGE_OVERRIDE );
	}

	/**
	 * Creates the view pager slide contents based on the page definitions.
	 *
	 * @param parentView the view the slides will be attached to
	 * @param pages the page definitions to create slides for
	 *
	 * @return the slide's views
	 */
	private List< View > newSlideViews( ViewGroup parentView, List< MiniappContainerUpsellPage > pages )
	{
		List< View > slideViews = new ArrayList<>();

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();

		int pageCount = pages.size();

		for ( int pageIndex = 0; pageIndex < pageCount; pageIndex++ )
		{
			MiniappContainerUpsellPage page = pages.get( pageIndex );

			View slideView = layoutInflater.inflate( R.layout.miniapp_container_upsell_slide_page, parentView, false );

			// Configure the slide's background and text..
			slideView.setBackgroundColor( ColorManager.mix( ContextCompat.getColor( getActivity(), page.getColorResId() ), mPastelMixColor ) );
			( (TextView)slideView.findViewById( R.id.miniapp_container_upsell_slide_page_title ) ).setText( page.getTitleResId() );
			( (ImageView)slideView.findViewById( R.id.miniapp_container_upsell_slide_page_icon ) ).setImageResource( page.getIconResId() );

			// The override replaces the message on the first slide only; later slides keep their
			// resource message.
			if ( mFirstSlideMessageOverride != null && pageIndex == 0 )
			{
				( (TextView)slideView.findViewById( R.id.miniapp_container_upsell_slide_page_message ) ).setText( mFirstSlideMessageOverride );
			}
			else
			{
				( (TextView)slideView.findViewById( R.id.miniapp_container_upsell_slide_page_message ) ).setText( page.getMessageResId() );
			}

			slideViews.add( slideView );
		}

		return slideViews;
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.miniapp_container_upsell_fragment_button_get_container:
			{
				// Register the upsell intent with the server..
				User signedInUser = UserAccountManager.getInstance().getSignedInUser();

				// Sent asynchronously with the SIGN_IN type; the identity provider is null when
				// nobody is signed in.
				ApiManager.getInstance().setUpsellIntentAsync(
				  getApplicationContext(),
				  getLanguage(),
					getResources().getInteger( R.integer.single_guide_app_guide_id ),
				  ( signedInUser != null )? signedInUser.getIdentityProvider() : null,
				  SetUpsellIntentRequest.UpsellIntentType.SIGN_IN );

				// Show the container or alternatively the container app's tutorial page if not installed..
				String containerAppId = getString( R.string.application_id_container_app );
				final Intent gotoIntent;

				if ( ActivityHelper.isAppInstalled( getApplicationContext(), containerAppId ) )
				{
					gotoIntent = new Intent();
					// Targets the Main activity class name inside the container app's package.
					gotoIntent.setComponent( new ComponentName( containerAppId, Main.class.getName() ) );
				}
				else
				{
					gotoIntent = ActivityHelper.createExternalUrlIntent( getString( R.string.adeven_miniapp_container_upsell_container_tutorial ) );
				}

				// NEW_TASK is added because the target is another app or an external link.
				gotoIntent.setFlags( gotoIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK );

				// Wait for 500ms before starting the intent..
				ActivityHelper.lockOrientation( getActivity() );
				showWaitingDialog();
				// The intent fires after 500 ms with orientation locked and a waiting dialog
				// shown; if the view was destroyed meanwhile, nothing runs.
				mContentView.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						if ( !isViewDestroyed() )
						{
							dismissWaitingDialog();
							ActivityHelper.unlockOrientation( getActivity() );
							startActivity( gotoIntent );
						}
					}
				}, 500L );
			}
			break;
		}
	}

	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
	{
	}

	@Override
	public void onPageSelected( int currentPage )
	{
		mCurrentPage = currentPage;

		// The swipe hint appears only on the first page and only when there is more than one page.
		mSwipeHint.setVisibility( ( mCurrentPage == 0 && mPages.size() > 1 ) ? View.VISIBLE : View.GONE );

		// Update non-slide view colors..
		int currentColor = ContextCompat.getColor( getActivity(), mPages.get( currentPage ).getColorResId() );
		// The blended color becomes the primary color; the button gets the raw page color.
		setPrimaryColor( ColorManager.mix( currentColor, mPastelMixColor ) );
		ViewHelper.setSelectorBackgroundColor( mGetContainerButton, currentColor );
	}

	@Override
	public void onPageScrollStateChanged( int state )
	{
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Lets parseArguments restore the visible slide after recreation.
		outState.putInt( KEY_CURRENT_PAGE, mCurrentPage );
	}
}
