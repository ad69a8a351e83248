package com.garsavex.activities.developer;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Lets developers pick the variant of each A/B test.
 */
public class AbTestVariantSelectionActivity extends SingleFragmentActivity
{
	@Override
	protected Class<? extends AbstractFragment> getFragmentClass()
	{
		return AbTestVariantSelectionFragment.class;
	}
}
