/*
 * Shows a grid of child chapters for a parent chapter and can also serve as a place picker. When
 * the SelectionHelper built from the arguments has a selectionMode other than -1, POI items become
 * selectable and a save action adds the selection to a RESULT_OK intent. In that mode the up
 * indicator becomes a close icon, the map action is hidden, and leaving with a changed selection
 * asks for confirmation. Outside that mode a map action opens MapActivity with the POI location
 * ids and the filter options. An introduction chapter is put at the top of the children when the
 * conditions allow.
 */
package com.garsavex.activities.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscPoiItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PoiGridFragment extends FilteringSscGridFragment implements BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

	/**
	 * Assigned in parseArguments and read everywhere without a null check, so it must already be
	 * set when onCreate continues after super.onCreate.
	 */
	private SelectionHelper<Integer> selectionHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means no selection mode; only in selection mode does the adapter report secondary
		// actions, which toggle the selection.
		if (selectionHelper.selectionMode != -1) {
			getAdapter().setOnItemSecondaryActionListener(this);

			ActionBar actionBar = null;
			if (getActivity() instanceof AppCompatActivity)
				actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null)
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}
	}

	@Override
	protected void parseArguments(Bundle arguments) {
		super.parseArguments(arguments);
		// Falls back to the fragment's own arguments when null is passed.
		selectionHelper = SelectionHelper.fromArguments(arguments != null ? arguments : getArguments());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (selectionHelper.selectionMode != -1)
			inflater.inflate(R.menu.menu_action_save, menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selection so it survives recreation.
		selectionHelper.saveState(outState);
	}

	@Override
	public void finish() {
		super.finish();
		if (selectionHelper.selectionMode != -1)
			Activities.transitionSlideDown(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_map:
				startActivity(newMapIntent());
				return true;
			case R.id.action_save:
				// The orientation stays locked while the question is open, and the dismiss
				// listener unlocks it; only the positive button saves.
				if (selectionHelper.shouldShowNoSelectionWarning()) {
					ActivityHelper.lockOrientation(getActivity());
					getDialogManager().showQuestion(null, selectionHelper.noSelectionWarning, getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
							.setOnClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE)
										finishWithResult();
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ActivityHelper.unlockOrientation(getActivity());
						}
					});
				} else
					finishWithResult();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// A shown warning consumes the back press; otherwise the superclass decides.
		return showUnsavedSelectionWarningIfNeeded() || super.onBackPressed();
	}

	@Override
	public boolean onNavigateUp() {
		return showUnsavedSelectionWarningIfNeeded();
	}

	private boolean showUnsavedSelectionWarningIfNeeded() {
		// Warns only when something is selected and the selection differs from the preselection.
		// For example, with preselected {5}, selected {5,7} shows the dialog, while an empty
		// selection leaves without asking.
		if (!selectionHelper.selected.isEmpty() && !selectionHelper.selected.equals(selectionHelper.preselected)) {
			ActivityHelper.lockOrientation(getActivity());
			getDialogManager().showQuestion(null, getString(R.string.dialog_confirm_discard_message), getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
					.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								finish();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ActivityHelper.unlockOrientation(getActivity());
				}
			});
			return true;
		}
		return false;
	}

	private void finishWithResult() {
		final Intent resultIntent = new Intent();
		selectionHelper.addToIntent(resultIntent);
		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
		super.onPostProcessDisplayItems(displayItems);
		if (selectionHelper.selectionMode != -1) {
			for (SscDisplayItem item : displayItems) {
				if (item instanceof SscPoiItem) {
					final SscPoiItem poiItem = ((SscPoiItem) item);
					poiItem.setSelectionEnabled(true);
					// Each POI is marked selected if its location id is in the selection, and it
					// is locked when the mode is 3 and the id was preselected.
					poiItem.setSelected(selectionHelper.selected.contains(item.getChapter().getLocationId()), false);
					poiItem.setSelectionLocked(selectionHelper.selectionMode == 3
							&& selectionHelper.preselected.contains(item.getChapter().getLocationId()));
				}
			}
		}
	}

	@Override
	protected boolean showMapAction() {
		// No map action while children are loading, in selection mode, or when no child has both a
		// nonzero latitude and a nonzero longitude.
		if (isChildChapterLoadingInProgress())
			return false;
		if (selectionHelper.selectionMode != -1)
			return false;
		final List<ServerSideChapter> chapters = getChildChapters();
		for (ServerSideChapter chapter : chapters)
			if (chapter.getLatitude() != 0 && chapter.getLongitude() != 0)
				return true;
		return false;
	}

	@Override
	protected boolean showLimitedPlaceDetail() {
		return selectionHelper.selectionMode != -1;
	}

	public int getSelectionMode() {
		return selectionHelper.selectionMode;
	}

	@Override
	protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) {
		super.onPostProcessChildChapters(parentChapter, childChapters);
		try {
			// The introduction goes to index 0, ahead of all other children.
			final ServerSideChapter introduction = extractIntroduction(parentChapter, childChapters);
			if (introduction != null)
				childChapters.add(0, introduction);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not extract the introduction chapter for POI list!", e);
		}
	}

	private ServerSideChapter extractIntroduction(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) throws SQLException {
		// No introduction when lazy loading, disabled, without parent or children, or with filters set
		if (getLazyLoadCount() > 0 || !showIntroduction() || parentChapter == null || childChapters.isEmpty() || areFilteringOptionsSelected())
			return null;
		// Use an introduction chapter from the list itself if there is one
		final Iterator<ServerSideChapter> chapterIterator = childChapters.iterator();
		while (chapterIterator.hasNext()) {
			final ServerSideChapter child = chapterIterator.next();
			// It is removed here and reinserted at the top by the caller, so it is moved rather
			// than duplicated.
			if (child.isIntroductionChapter() || child.isTripIntroductionChapter()) {
				chapterIterator.remove();
				return child;
			}
		}
		// With no introduction in the list, one is built only if the parent's teaser or
		// description is non-empty; its ids and language are copied from getParentChapter().
		final Texts texts = parentChapter.getTexts(parentChapter.getLanguage());
		if (StringUtils.isEmptyString(texts.getTeaser()) && StringUtils.isEmptyString(texts.getDescription()))
			return null;
		final ServerSideChapter result = new ServerSideChapter();
		result.setGuideId(getParentChapter().getGuideId());
		result.setTripId(getParentChapter().getTripId());
		result.setLanguage(getParentChapter().getLanguage());
		result.setLocationId(getParentChapter().getLocationId());
		result.setChildViewId(1000000101);
		result.setItemType(ListItemType.EssentialsTextItem);
		return result;
	}

	public Intent newMapIntent() {
		// Only POI chapters contribute location ids; the parent chapter and the filter options go
		// along as extras.
		final List<ServerSideChapter> chapters = getChildChapters();
		final int chaptersCount = chapters.size();
		final ArrayList<Integer> locationIds = new ArrayList<>(chaptersCount);
		for (int i = 0; i < chaptersCount; i++) {
			final ServerSideChapter current = chapters.get(i);
			if (current.isPoi())
				locationIds.add(current.getLocationId());
		}
		final Intent result = new Intent(getApplicationContext(), MapActivity.class);
		result.putExtra("server_side_chapter", getParentChapter());
		result.putExtra("location_ids", locationIds);
		result.putExtra("is_virtual_chapter", isVirtualChapter());
		result.putExtra("key_place_filter_options", getPlaceFilterOptions());
		result.putExtra("KEY_PLACE_FILTER_OPTIONS_WHITELIST", getPlaceFilterOptionsWhitelist());
		return result;
	}

	/**
	 * Read by extractIntroduction; returns true here.
	 */
	protected boolean showIntroduction() {
		return true;
	}

	@Override
	protected String onGetEmptyMessage() {
		return getString(R.string.results_empty_default_message);
	}

	@Override
	public void onSecondaryAction(int position) {
		// Assumes the item at this position is a POI. The helper's toggle result sets the tapped
		// item, passing true as the second argument. Every other POI is re-read from the selection
		// with false, so any change the toggle made to other ids shows too.
		final SscPoiItem poiItem = (SscPoiItem) getAdapter().getItem(position);
		final int locationId = poiItem.getChapter().getLocationId();
		final boolean add = selectionHelper.toggleSelection(locationId);
		for (SscDisplayItem item : getAdapter().getDataSource()) {
			if (item instanceof SscPoiItem && item.getChapter().getLocationId() != locationId)
				((SscPoiItem) item).setSelected(selectionHelper.selected.contains((item.getChapter().getLocationId())), false);
		}

		poiItem.setSelected(add, true);
		getAdapter().notifyDataSetChanged();
	}
}
