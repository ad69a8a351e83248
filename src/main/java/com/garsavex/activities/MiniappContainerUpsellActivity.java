package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Hosts a single MiniappContainerUpsellFragment and hands it this activity's intent extras as its
 * arguments. The toolbar is transparent and has no title, so the slides fill the screen behind it.
 */
public class MiniappContainerUpsellActivity extends AbstractFragmentActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_miniapp_container_upsell );

		Toolbar toolbar = (Toolbar)findViewById( R.id.garsavex_AppBar );
		ViewGroup fragmentContainer = (ViewGroup)findViewById( R.id.MiniappContainerUpsellActivity_FragmentContainer );
		// Clears any margins the layout gives the container, so the fragment reaches the screen
		// edges.
		if ( fragmentContainer != null )
		{
			( (ViewGroup.MarginLayoutParams)fragmentContainer.getLayoutParams() ).setMargins( 0, 0, 0, 0 );
		}

		if ( toolbar != null )
		{
			toolbar.setBackgroundColor( Color.TRANSPARENT );
			setSupportActionBar( toolbar );
		}

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setHomeButtonEnabled( true );
			actionBar.setTitle( "" );
		}

		FragmentManager fragmentManager = getSupportFragmentManager();

		Class< ? extends AbstractFragment > fragmentClass = getFragmentClass();
		// The fragment is tagged with its simple class name. After recreation the fragment manager
		// restores it under that tag, so a new one is added only when none is found. This prevents
		// stacked duplicates.
		Fragment frag = fragmentManager.findFragmentByTag( fragmentClass.getSimpleName() );

		if ( frag == null )	// First time only..
		{
			try
			{
				// Needs a public no-argument constructor. If instantiation fails, it is only
				// logged and the screen stays empty.
				frag = fragmentClass.newInstance();
				frag.setArguments( getIntent().getExtras() );
				fragmentManager.beginTransaction().add( R.id.MiniappContainerUpsellActivity_FragmentContainer, frag, fragmentClass.getSimpleName() ).commit();
				// Runs the add now, before onCreate returns, rather than on a later pass of the
				// main loop.
				fragmentManager.executePendingTransactions();
			}
			catch ( InstantiationException e )
			{
				TwLog.v( getClass(), "Failed to instantiate fragment, constructor not accessible!" );
				e.printStackTrace();
			}
			catch ( IllegalAccessException e )
			{
				TwLog.v( getClass(), "Failed to instantiate fragment, method or field not accessible!" );
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the class of the main fragment to show in this activity.
	 */
	private Class< ? extends AbstractFragment > getFragmentClass()
	{
		return MiniappContainerUpsellFragment.class;
	}

	/**
	 * Creates a new intent for showing the mini app container upsell screen.
	 *
	 * @param context a context from which the intent will be fired
	 * @return a new intent for showing the screen
	 */
	public static Intent newIntent( Activity context )
	{
		return new Intent( context, MiniappContainerUpsellActivity.class );
	}

	/**
	 * Creates a new intent for showing the mini app container upsell screen with specified order the pages should be displayed in.
	 * If the order here is not specified, it defaults to the order in the XML resource file.
	 *
	 * @param context a context from which the intent will be fired
	 * @param pageOrder the pages' identifiers, defining the order the pages should be displayed in
	 * @return a new intent for showing the screen
	 */
	public static Intent newIntent( Activity context, int[] pageOrder )
	{
		Intent intent = newIntent( context );

		intent.putExtra( MiniappContainerUpsellFragment.KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER, pageOrder );

		return intent;
	}

	/**
	 * A null override leaves every slide with its own message from resources.
	 */
	public static Intent newIntent( Activity context, String firstSlideMessageOverride )
	{
		Intent intent = newIntent( context );

		intent.putExtra( MiniappContainerUpsellFragment.KEY_FIRST_SLIDE_MESSAGE_OVERRIDE, firstSlideMessageOverride );

		return intent;
	}

	/**
	 * A null or empty page order falls back to the default order, like the single-argument
	 * overloads.
	 */
	public static Intent newIntent( Activity context, int[] pageOrder, String firstSlideMessageOverride )
	{
		Intent intent = newIntent( context );

		intent.putExtra( MiniappContainerUpsellFragment.KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER, pageOrder );
		intent.putExtra( MiniappContainerUpsellFragment.KEY_FIRST_SLIDE_MESSAGE_OVERRIDE, firstSlideMessageOverride );

		return intent;
	}

	/**
	 * Checks if the mini app container upsell page should show upon opening a guide.
	 *
	 * @param context a context reference required to access the resources
	 * @return true if the mini app container upsell page should show upon opening a guide, false otherwise
	 */
	public static boolean shouldShowUpsellOnGuideOpen( Context context )
	{
		UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();

		long lastShownTimestamp = prefs.getLastShownMiniappContainerUpsell();
		boolean isMiniapp = context.getResources().getBoolean( R.bool.is_garsavex_miniapp );
		boolean isSignedIn = ( UserAccountManager.getInstance().getSignedInUser() != null );
		// This is true only if the upsell was never shown (timestamp 0) and this app start comes
		// right after the first signed-in session. For example, a first signed-in session of 3 and
		// a start count of 4.
		boolean isFirstSignedInSession = ( lastShownTimestamp == 0L &&
		                                   prefs.getAppStartCount() == prefs.getFirstSignInSession() + 1 );
		// The holdoff period applies only after the upsell has been shown once. A zero timestamp
		// is handled by the first-session rule instead.
		boolean surpassedHoldoffPeriod = ( lastShownTimestamp != 0L && ( System.currentTimeMillis() - lastShownTimestamp ) > getHoldoffPeriodMS( context ) );

		return isMiniapp &&
		       isSignedIn &&
		       ( isFirstSignedInSession ||
		         surpassedHoldoffPeriod );
	}

	/**
	 * Returns the period since the last time the mini app container upsell was shown,
	 * after which the upsell shall be shown again, if the user is signed in.
	 *
	 * @param context a context reference required to access the resources
	 * @return the holdoff period in milliseconds
	 */
	private static long getHoldoffPeriodMS( Context context )
	{
		// Converts the configured hours to milliseconds. For example, 24 hours gives 86,400,000
		// ms.
		return TimeUnit.MILLISECONDS.convert( context.getResources().getInteger( R.integer.miniapp_container_upsell_holdoff_hours ), TimeUnit.HOURS );
	}
}
