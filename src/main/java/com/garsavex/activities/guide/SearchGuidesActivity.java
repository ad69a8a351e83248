package com.garsavex.activities.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

import java.util.List;

/**
 * Lets the user pick a guide from all listed guides, e.g. from a package's purchase screen, and
 * search them by name and keywords in the search field under the app bar.
 */
public class SearchGuidesActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_title_guides);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_search_guides;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SearchGuidesFragment.class;
    }

    public static Intent newIntent(Activity caller) {
        return new Intent(caller, SearchGuidesActivity.class);
    }

    /**
     * The listed guides FilterHelper keeps for the typed query; all of them while it is empty.
     */
    public static class SearchGuidesFragment extends AllGuidesGridFragment implements SearchView.OnQueryTextListener {

        private volatile String mQuery = "";
        private volatile String mShownQuery;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = super.onCreateView(inflater, container, savedInstanceState);
            ((SearchView) getActivity().findViewById(R.id.search_view)).setOnQueryTextListener(this);
            return view;
        }

        @Override
        protected List<GuideDataModel> selectGuides(List<GuideDataModel> guides) {
            mShownQuery = mQuery;
            return mShownQuery.isEmpty() ? guides : FilterHelper.filterList(guides, mShownQuery);
        }

        @Override
        protected void onGuideLoadingComplete() {
            super.onGuideLoadingComplete();
            // A query typed while the list was loading is applied now.
            if (!mQuery.equals(mShownQuery)) {
                startGuidesLoading();
            }
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            mQuery = newText.trim();
            startGuidesLoading();
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    }
}
