/*
 * Builds the swipeable intro slider shown while signed out, with buttons that open sign-in or
 * sign-up. onCreateView reads the current page and page order, builds one page definition per
 * slide, and inflates one tinted view per page. It then wires the pager to a parallax transformer,
 * to the circle indicator and to this fragment as page listener. onPageSelected keeps
 * mCurrentPage, the swipe hint, the primary color and the sign-in button color in step with the
 * visible page. onSaveInstanceState writes the page and the order back, so a recreated view
 * returns to the same slide of the same sequence.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.view.ParallaxPageTransformer;
import com.garsavex.view.ParallaxPageTransformer.ParallaxTransformInformation;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 *	The intro slider that gets displayed while
 *	the user is signed out.
 *
 */
public class SignedOutAccountFragment extends AbstractFragment implements OnPageChangeListener
{
	/**
	 * Read only from the arguments, never from saved state, so the caller must supply it in the
	 * arguments each time.
	 */
	static final String KEY_FIRST_SLIDE_MESSAGE_OVERRIDE = "FIRST_SLIDE_MESSAGE_OVERRIDE";
	
	/**
	 * Holds page numbers passed to AccountIntroPage.newInstance in the given sequence; it is also
	 * written to saved state so a restore rebuilds the same pages.
	 */
	static final String KEY_ACCOUNT_INTRO_PAGE_ORDER = "ACCOUNT_INTRO_PAGE_ORDER";
	/**
	 * Private, so it normally arrives through saved state; when absent the start page defaults to
	 * 0.
	 */
	private static final String KEY_CURRENT_PAGE= "CURRENT_PAGE";


	//	State:
	private int mCurrentPage;
	/**
	 * When null, every slide uses its own message resource.
	 */
	private String mFirstSlideMessageOverride;
	/**
	 * When null or empty, pages 1 through the configured count are shown in natural order.
	 */
	private int[] mPageOrder;
	/**
	 * Mixed into every page color, both for slide backgrounds and for the primary color, so the
	 * two match.
	 */
	private int mPastelMixColor;
	/**
	 * The list index equals the pager position; onPageSelected and newSlideViews depend on that.
	 */
	private List<AccountIntroPage> mPages;
	
	private Button mSignInButton;

	/**
	 * Visible only on position 0, and only when there is more than one page.
	 */
	private View mSwipeHint;


	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_account_signed_out;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Comes first because the view lookups below and the returned mContentView depend on the
		// view the base class sets up.
		super.onCreateView(inflater, container, savedInstanceState);

		//	Prepare:
		parseArguments(savedInstanceState);
		
		// Must follow parseArguments, which fills mPageOrder.
		mPages = createPageDefinitions( mPageOrder);
		
		
		
		// Must be set before newSlideViews and onPageSelected, which both read it.
		mPastelMixColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);
		
		
		//	Views:
		mSwipeHint = findViewById(R.id.signed_out_account_fragment_page_swipe_hint);
		
		mSignInButton = (Button) findViewById(R.id.signed_out_account_fragment_button_sign_in);
		// This fragment's onClick tells the two buttons apart by view id.
		mSignInButton.setOnClickListener(this);
		Button registerAccountButton = (Button) findViewById(R.id.signed_out_account_fragment_button_register_account);
		registerAccountButton.setOnClickListener(this);
		
		ViewPager slider = (ViewPager) findViewById(R.id.signed_out_account_fragment_view_pager);
		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.signed_out_account_fragment_page_indicator);
		

		//	Setup:
		SlidePagerAdapter pagerAdapter = new SlidePagerAdapter();
		
		// All slide views are built up front, so view i always shows mPages.get(i).
		pagerAdapter.setSlideViews(newSlideViews(slider, mPages));
		
		// The background gets its own factors; title, icon and message share identical ones.
		ParallaxTransformInformation pti1 = new ParallaxTransformInformation( R.id.account_intro_slide_page_background, 2f, 2f);
		ParallaxTransformInformation pti2 = new ParallaxTransformInformation( R.id.account_intro_slide_page_title, -101.1986f, -101.1986f);
		ParallaxTransformInformation pti3 = new ParallaxTransformInformation( R.id.account_intro_slide_page_icon, -101.1986f, -101.1986f);
		ParallaxTransformInformation pti4 = new ParallaxTransformInformation( R.id.account_intro_slide_page_message, -101.1986f, -101.1986f);
		
		ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer();
		pageTransformer.addViewToParallax( pti1);
		pageTransformer.addViewToParallax( pti2);
		pageTransformer.addViewToParallax( pti3);
		pageTransformer.addViewToParallax( pti4);
		
		slider.setAdapter(pagerAdapter);
		// The first argument asks ViewPager to draw pages in reverse order.
		slider.setPageTransformer(true, pageTransformer);
		// Both this fragment and the indicator receive page changes.
		slider.addOnPageChangeListener(this);
		slider.addOnPageChangeListener(pageIndicator);
		
		// Restores the saved page before the indicator is bound to the pager.
		slider.setCurrentItem(mCurrentPage);
		pageIndicator.setViewPager(slider);
		
		// With a single slide there is nothing to indicate.
		if(mPages.size()==1)
		{
			pageIndicator.setVisibility(View.GONE);
		}
		
		// Called explicitly so the hint, primary color and button color are applied when the view
		// is created, whether or not the pager reports the initial selection itself.
		onPageSelected(mCurrentPage);
		
		
		return mContentView;
	}
	


	private List<AccountIntroPage> createPageDefinitions( int pageOrder[])
	{
		int pageCount = getResources().getInteger(R.integer.account_intro_slide_count);
		
		// Checked even when an explicit order is given; in that case pageCount is not used
		// further.
		if( pageCount == 0)
			throw new IllegalStateException("Signed out account screen opened, but no account intro slides configured!");
		
		List<AccountIntroPage> pages = new ArrayList<AccountIntroPage>();
		
		if( pageOrder == null || pageOrder.length == 0)
		{
			// Page numbers start at 1; for example, a count of 3 yields pages 1, 2 and 3.
			for(int i=1; i<=pageCount; i++)
			{
				pages.add(AccountIntroPage.newInstance(i, getActivity()));
			}
		}
		else
		{
			// Each entry adds one slide, duplicates included; for example, {3, 1} gives two
			// slides, page 3 first.
			for( int pagePosition : pageOrder)
			{
				pages.add(AccountIntroPage.newInstance( pagePosition, getActivity()));
			}
		}
		
		return pages;
	}
	
	@Override
	public void onDestroyView()
	{
		// Drops the view references so they do not outlive the destroyed view.
		mSignInButton = null;
		mSwipeHint = null;
		
		super.onDestroyView();
	}



	private void parseArguments(Bundle savedInstanceState)
	{
		Bundle relevantBundle;
		
		if( savedInstanceState != null)
		{
			relevantBundle = savedInstanceState;
		}
		else
		{
			relevantBundle = getArguments();
		}
		
		mCurrentPage = relevantBundle.getInt( KEY_CURRENT_PAGE, 0);
		mPageOrder = relevantBundle.getIntArray( KEY_ACCOUNT_INTRO_PAGE_ORDER);
		mFirstSlideMessageOverride = getArguments().getString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE);
		
	}
	
	/**
	 * parentView is used only for layout parameters; the slides are not attached to it here.
	 */
	private List<View> newSlideViews( ViewGroup parentView, List<AccountIntroPage> pages)
	{
		List<View> slideViews = new ArrayList<View>();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		int pageCount = pages.size();
		
		for( int i=0; i<pageCount; i++)
		{
			AccountIntroPage page = pages.get(i);
			
			//	Create slide:
			View slideView = inflater.inflate(R.layout.account_intro_slide_page, parentView, false);
			
			//	Customize:
			int color = ContextCompat.getColor(getActivity(), page.getColorResId());
			// Uses the same mix as onPageSelected, so each slide's background equals the primary
			// color set when that slide is selected.
			int mixedColor = ColorManager.mix(color, mPastelMixColor);
			
			slideView.setBackgroundColor(mixedColor);
			
			TextView title = (TextView) slideView.findViewById(R.id.account_intro_slide_page_title);
			title.setText(page.getTitleResId());
			
			ImageView icon = (ImageView) slideView.findViewById(R.id.account_intro_slide_page_icon);
			icon.setImageResource(page.getIconResId());

			// The override replaces only the message at position 0, which under a custom order
			// need not be page 1.
			if (mFirstSlideMessageOverride == null || i != 0)
			{
				TextView message = (TextView) slideView.findViewById(R.id.account_intro_slide_page_message);
				message.setText(page.getMessageResId());
			}
			else
			{
				TextView message = (TextView) slideView.findViewById(R.id.account_intro_slide_page_message);
				message.setText(mFirstSlideMessageOverride);
			}

			//	Add to others:
			slideViews.add(slideView);
		}
	
		return slideViews;
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Register builds its Intent directly, while sign-in uses SignInActivity's factory
			// method.
			case R.id.signed_out_account_fragment_button_register_account:
				Intent registerAccountIntent = new Intent(getActivity(), SignUpActivity.class);
				startActivity(registerAccountIntent);
				break;

			case R.id.signed_out_account_fragment_button_sign_in:
				startActivity(SignInActivity.newIntent(getActivity()));
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onPageSelected(int position)
	{
		mCurrentPage = position;
		
		// For example, with one page the hint stays hidden even on position 0.
		mSwipeHint.setVisibility( ( mCurrentPage == 0 && mPages.size()>1)?View.VISIBLE:View.GONE);
		
		int newColor = ColorManager.mix(ContextCompat.getColor( getActivity(), mPages.get(position).getColorResId()), mPastelMixColor);
		setPrimaryColor(newColor);
		
		// The button gets the unmixed page color, unlike the background and the primary color.
		ViewHelper.setSelectorBackgroundColor(mSignInButton, ContextCompat.getColor( getActivity(), mPages.get(position).getColorResId()));
	}

	/**
	 * Required by OnPageChangeListener; scrolling needs no handling here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onSaveInstanceState( Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt( KEY_CURRENT_PAGE, mCurrentPage);
		// The message override is not saved, because parseArguments always reads it from the
		// arguments.
		outState.putIntArray( KEY_ACCOUNT_INTRO_PAGE_ORDER, mPageOrder);
	}
}
