/*
 * Supplies the place-detail ViewPager with one fragment per PlaceDetailItem. Each page is built
 * from its item's page class and gets an argument bundle holding the guide, the item, the parent
 * color, the limited-mode flag and, when present, the parent chapter or place list. Alongside the
 * FragmentStatePagerAdapter's own bookkeeping it keeps a weak reference per position. A reference
 * is filled when a page is created or re-attached and cleared when it is destroyed, so getFragment
 * can return the live page without keeping it from being collected.
 */
package com.garsavex.activities.placedetail;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceDetailPagerAdapter extends FragmentStatePagerAdapter {

	private List<PlaceDetailItem> mItems;
	private Guide mGuide;
	private int mParentColor;
	private ServerSideChapter mParentChapter;
	private PlaceList mParentPlaceList;
	/**
	 * One slot per item, null until that position has a fragment; it is sized once in the
	 * constructor, so mItems must not grow afterwards or set and get here would go out of range.
	 */
	private List<WeakReference<AbstractFragment>> mFragmentReferences;
	private final boolean limitedMode;
	
	public PlaceDetailPagerAdapter(FragmentManager fm, List<PlaceDetailItem> items, Guide guide,
			ServerSideChapter parentChapter, PlaceList parentPlaceList, int parentColor, boolean limitedMode) {
		super(fm);
		mItems = items;
		mGuide = guide;
		mParentColor = parentColor;
		mParentChapter = parentChapter;
		mParentPlaceList = parentPlaceList;
		this.limitedMode = limitedMode;
		// nCopies alone gives an immutable list; copying it into an ArrayList gives a fixed-length
		// list whose null slots set() can replace.
		mFragmentReferences = new ArrayList<WeakReference<AbstractFragment>>(
				Collections.<WeakReference<AbstractFragment>>nCopies(mItems.size(), null));
	}

	@Override
	public AbstractFragment getItem(int position) {
		// A page that is still reachable through its weak reference is returned as is, so its
		// arguments are built only once per live fragment.
		AbstractFragment pageFragment = getFragment(position);
		if (pageFragment == null) {
			PlaceDetailItem pageItem = mItems.get(position);
			try {
				// The page class needs an accessible no-argument constructor; any reflection
				// failure is logged and rethrown as IllegalArgumentException.
				pageFragment = (AbstractFragment) pageItem.getPageClass().newInstance();
			} catch (Exception e) {
				TwLog.e(getClass(), "can't instantiate fragment from class: " + pageItem.getPageClass());
				throw new IllegalArgumentException(e);
			}
			Bundle args = new Bundle();
			args.putSerializable("GUIDE", mGuide);
			args.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", pageItem);
            args.putInt("PARENT_COLOR", mParentColor);
            args.putBoolean("KEY_LIMITED_MODE", limitedMode);
            if (mParentChapter != null) {
            	args.putSerializable("PARENT_CHAPTER", mParentChapter);
            }
            if (mParentPlaceList != null) {
            	args.putSerializable("PARENT_PLACE_LIST", mParentPlaceList);
            }
			pageFragment.setArguments(args);
			setFragment(position, pageFragment);
		}
		return pageFragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may return a fragment restored from saved state without calling getItem,
		// so the reference is recorded here as well.
		AbstractFragment fragment = (AbstractFragment) super.instantiateItem(container, position);
		setFragment(position, fragment);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragmentReferences.set(position, null);
		super.destroyItem(container, position, object);
	}
	
	private void setFragment(int position, AbstractFragment fragment) {
		mFragmentReferences.set(position, new WeakReference<AbstractFragment>(fragment));
	}
	
	public AbstractFragment getFragment(int position) {
		WeakReference<? extends AbstractFragment> reference = mFragmentReferences.get(position);
		return reference != null ? reference.get() : null;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
}
