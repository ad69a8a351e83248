/*
 * Lists the tours related to the parent chapter's location and shows each one as a tour item.
 * SscFragment drives the loading. Child chapters come from the guide's tour database in a single
 * batch, with no location facts. The display items are then rebuilt so that only tours appear.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.models.Fact;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscTourItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelatedToursListFragment extends SscFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.related_tours_list_title_template, getParentChapter().getTitle()));
	}


	@Override
	protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset) {

		List<ServerSideChapter> sscTourContainersList = new ArrayList<>();

		// All related tours come with the first batch
		if (offset > 0) {
			// Later pages have nothing to add, so paging stops after the first batch.
			return sscTourContainersList;
		}

		try {
			// If the lookup throws an SQLException, the trace is printed and an empty list is
			// returned.
			List<Tour> tourList = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES)
					.getTourDao().getRelatedTours(getParentChapter().getLocationId(), getLanguage());

			for (Tour tour : tourList) {

				sscTourContainersList.add(new SscTourContainer(tour));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return sscTourContainersList;
	}

	@Override
	protected SafeMap<Integer,List<Fact>> onLoadLocationFacts(List<ServerSideChapter> childChapters, ServerSideChapter parentChapter, boolean isInitialLoading) {
		return SafeMap.of(Collections.<Integer,List<Fact>>emptyMap());
	}

	@Override
	protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {

		// Drops whatever items the base class built, so the list holds tours only.
		displayItems.clear();

		// we only want tours
		for (ServerSideChapter chapter : getChildChapters()) {
			// The cast expects every child chapter to be an SscTourContainer, as
			// onLoadChildChapters creates them.
			SscTourContainer container = (SscTourContainer) chapter;
			displayItems.add(new SscTourItem(container, getPrimaryColor()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// do not use the default menu
	}

	@Override
	protected boolean showBestSellerTours() {
		return false;
	}

	@Override
	protected LocationDetailsLoadingHelper newLocationDetailsLoadingHelper() {
		return null;
	}

}
