/*
 * Shows a developer screen that lists every A/B test key from AbTestConfig with its current
 * variant, and lets the user override one key's variant through a spinner prompt. onCreate takes a
 * one-time list of the keys and their allowed values and builds the adapter. onCreateView wires up
 * the RecyclerView, inflates the spinner that every later prompt reuses, and calls refreshViews to
 * build one card per key. Tapping a card reaches onItemPrimaryAction. It fills the spinner with
 * that key's values, and on Apply it stores the override and rebuilds the cards.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AbTestConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbTestVariantSelectionFragment extends AbstractFragment
        implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    /**
     * Created once in onCreate and not cleared in onDestroyView, so the same adapter is reattached
     * when the view is recreated.
     */
    private AbTestVariantListCardModelAdapter mAdapter;

    /**
     * Taken once in onCreate, so keys added to AbTestConfig later are not shown until the fragment
     * is recreated. Its order defines card positions, so a tapped position indexes it directly.
     */
    private List<Map.Entry<String, List<String>>> mAllKeysAndValues;

    /**
     * Lives in a separately inflated dialog layout rather than the fragment's own layout, and is
     * reused by every prompt.
     */
    private Spinner mSelectionSpinner;
    private TextView mEmptyMessage;

    public AbTestVariantSelectionFragment() {
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_ab_test_variant_selection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new AbTestVariantListCardModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setHasStableIds(true);

        // Copied into an ArrayList so entries can be fetched by adapter position.
        mAllKeysAndValues =
                new ArrayList<>(AbTestConfig.get().getAllKeysAndValues().entrySet());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Passing false keeps the spinner's layout detached from the container, so its parent
        // ViewGroup can later be handed to the dialog as content.
        View dialogContentView =
                inflater.inflate(R.layout.dialog_single_spinner, container, false);
        mSelectionSpinner = (Spinner) dialogContentView
                .findViewById(R.id.Dialog_Spinner1);

        // Runs after mContentView is assigned above, because refreshViews below needs
        // mEmptyMessage.
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        refreshViews();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Drops view references tied to the destroyed view; both are assigned again in
        // onCreateView.
        mSelectionSpinner = null;
        mEmptyMessage = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds one card model per key, reading each current variant from AbTestConfig, so an
     * override just applied shows at once. The empty message is visible only when there are no
     * keys at all.
     */
    private void refreshViews() {
        AbTestConfig config = AbTestConfig.get();

        List<AbTestVariantListCardModel> models = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : mAllKeysAndValues) {
            // The variant may be null or empty; onBindViewHolder then shows "Not set".
            models.add(new AbTestVariantCardModel(entry.getKey(), config.getVariant(entry.getKey())));
        }

        mAdapter.setDataSource(models);
        mAdapter.notifyDataSetChanged();

        mEmptyMessage.setVisibility(mAllKeysAndValues.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemPrimaryAction(int position) {
        final AbTestConfig config = AbTestConfig.get();
        // The position matches because refreshViews builds its models in the same order as this
        // list.
        final Map.Entry<String, List<String>> entry = mAllKeysAndValues.get(position);
        final List<String> values = entry.getValue();
        final String currentValue = config.getVariant(entry.getKey());

        mSelectionSpinner.setAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item_light, values));
        // indexOf gives -1 when the current variant is null or not among the values. The false
        // argument selects without animation.
        mSelectionSpinner.setSelection(values.indexOf(currentValue), false);

        // The key is the prompt title, and the spinner's parent from the dialog layout becomes the
        // prompt's body.
        getDialogManager().showPromptUser(
                entry.getKey(),
                null,
                (ViewGroup) mSelectionSpinner.getParent(),
                "Apply",
                "Cancel",
                null).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only Apply acts; Cancel and any other button leave the override unchanged.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newValue = (String) mSelectionSpinner.getSelectedItem();
                    // Skips the write and the refresh when nothing is selected or the choice
                    // equals the variant already in effect.
                    if (newValue != null && !newValue.equals(currentValue)) {
                        config.setOverride(entry.getKey(), newValue);
                        refreshViews();
                    }
                }
            }
        });
    }


    private static final class AbTestVariantListCardModelAdapter
            extends BaseRecyclerViewAdapter<AbTestVariantListCardModel, RecyclerView.ViewHolder> {
        AbTestVariantListCardModelAdapter(Activity context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AbTestVariantCardViewHolder holder = new AbTestVariantCardViewHolder(getLayoutInflater()
                    .inflate(R.layout.ab_test_variant_card, parent, false));
            // Registers the card's tap area with the base adapter's primary-action handling, which
            // ends in this fragment's onItemPrimaryAction.
            listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because refreshViews adds only AbTestVariantCardModel instances.
            final AbTestVariantCardModel model = (AbTestVariantCardModel)
                    getItem(position);
            final AbTestVariantCardViewHolder viewHolder = (AbTestVariantCardViewHolder) holder;

            viewHolder.title.setText(model.key);

            viewHolder.subtitle.setText(
                    model.value != null && !model.value.isEmpty()
                            ? model.value
                            : "Not set");
        }
    }

    private static final class AbTestVariantCardViewHolder
            extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final View primaryTapDetector;

        AbTestVariantCardViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    /**
     * Common type for the adapter's items; AbTestVariantCardModel is its only implementation here.
     */
    private interface AbTestVariantListCardModel {
    }

    private static final class AbTestVariantCardModel implements AbTestVariantListCardModel {
        private final String key;
        private final String value;

        private AbTestVariantCardModel(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Equality and hashCode use the key alone, so two models for one key are equal even when
         * their variants differ.
         */
        @Override
        public boolean equals(Object o) {
            return this == o || !(o == null || getClass() != o.getClass())
                    && key.equals(((AbTestVariantCardModel) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

}
