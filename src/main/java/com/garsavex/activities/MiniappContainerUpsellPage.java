/*
 * Describes one upsell slide by four resource ids (colour, title, icon, message), each read at the
 * slide's position from its own typed array, and hands them out through getters. The ids are fixed
 * once the slide is built.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.garsavex.R;

/**
 * A slide of the mini app's container app upsell screen. The slides are defined by position in
 * the miniapp_container_upsell_slide_* arrays.
 */
public final class MiniappContainerUpsellPage
{
	private final int mColorResId;
	private final int mTitleResId;
	private final int mIconResId;
	private final int mMessageResId;

	/**
	 * Private, so slides come only from newInstance, which resolves every id from the arrays.
	 */
	private MiniappContainerUpsellPage( int colorResId, int titleResId, int iconResId, int messageResId )
	{
		mColorResId = colorResId;
		mTitleResId = titleResId;
		mIconResId = iconResId;
		mMessageResId = messageResId;
	}

	/**
	 * @param pageId the number of the slide, starting at 1
	 */
	public static MiniappContainerUpsellPage newInstance( int pageId, Context context )
	{
		final Resources resources = context.getResources();
		// Each of the four arrays is opened and recycled on its own, and all four are read at the
		// same index, so they must list the slides in the same order.
		return new MiniappContainerUpsellPage(
				getResourceId( resources, R.array.miniapp_container_upsell_slide_colors, pageId ),
				getResourceId( resources, R.array.miniapp_container_upsell_slide_titles, pageId ),
				getResourceId( resources, R.array.miniapp_container_upsell_slide_icons, pageId ),
				getResourceId( resources, R.array.miniapp_container_upsell_slide_messages, pageId ) );
	}

	private static int getResourceId( Resources resources, int arrayResId, int pageId )
	{
		final TypedArray array = resources.obtainTypedArray( arrayResId );
		try
		{
			// The 1-based slide number becomes a 0-based index: slide 3 reads index 2. An entry
			// that holds no resource id yields 0.
			return array.getResourceId( pageId - 1, 0 );
		}
		finally
		{
			// Recycling in finally runs after the id has been read, and also when the lookup
			// throws.
			array.recycle();
		}
	}

	public int getColorResId()
	{
		return mColorResId;
	}

	public int getTitleResId()
	{
		return mTitleResId;
	}

	public int getIconResId()
	{
		return mIconResId;
	}

	public int getMessageResId()
	{
		return mMessageResId;
	}
}
