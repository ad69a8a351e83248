/*
 * Shows the filter screen as one RecyclerView list of mixed rows: category and subcategory rows,
 * headers, dividers, text, a distance slider, sort options and a sort-direction toggle.
 * getItemViewType maps each item's class to one of eight view-type codes, onCreateViewHolder
 * inflates the layout for that code, and onBindViewHolder casts the item and holder back to the
 * matching pair and fills the row. Clicks and slider changes are routed through the base adapter's
 * listenFor… helpers, which each bind method calls again, because holders are recycled between
 * rows.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.helpers.ViewHelper;

final class PlaceFilterOptionsListAdapter
    extends BaseRecyclerViewAdapter<PlaceFilterOptionListItem, RecyclerView.ViewHolder> {

  /**
   * Codes returned by getItemViewType and switched on in both onCreateViewHolder and
   * onBindViewHolder; a new row kind needs a code, a layout case and a bind case.
   */
  private static final int VIEW_TYPE_PLACE_FILTER_CATEGORY = 1;
  private static final int VIEW_TYPE_PLACE_FILTER_SUBCATEGORY = 2;
  private static final int VIEW_TYPE_HEADER = 3;
  private static final int VIEW_TYPE_DIVIDER = 4;
  private static final int VIEW_TYPE_TEXT = 5;
  private static final int VIEW_TYPE_DISTANCE = 6;
  private static final int VIEW_TYPE_SORT_OPTION = 7;
  private static final int VIEW_TYPE_SORT_DIRECTION = 8;

  /**
   * Tint for the "more" icon on group rows, resolved once from R.color.medium_grey instead of on
   * every bind.
   */
  private int darkGrey;

  PlaceFilterOptionsListAdapter(Activity context) {
    super(context);
    darkGrey = Contexts.color(context, R.color.medium_grey);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case VIEW_TYPE_PLACE_FILTER_CATEGORY: {
        View view = getLayoutInflater()
            .inflate(R.layout.place_filter_category_list_item, parent, false);
        return new FilterCategoryListItemViewHolder(view);
      }
      case VIEW_TYPE_PLACE_FILTER_SUBCATEGORY: {
        View view = getLayoutInflater()
            .inflate(R.layout.place_filter_subcategory_list_item, parent, false);
        return new FilterSubcategoryListItemViewHolder(view);
      }
      case VIEW_TYPE_DIVIDER: {
        View view = getLayoutInflater().inflate(R.layout.list_divider, parent, false);
        return new DividerListItemViewHolder(view);
      }
      case VIEW_TYPE_HEADER: {
        View view = getLayoutInflater()
            .inflate(R.layout.place_filter_section_header, parent, false);
        return new HeaderListItemViewHolder(view);
      }
      case VIEW_TYPE_TEXT: {
        View view = getLayoutInflater()
            .inflate(R.layout.place_filter_text_item, parent, false);
        return new TextListItemViewHolder(view);
      }
      case VIEW_TYPE_DISTANCE: {
        View view = getLayoutInflater()
            .inflate(R.layout.place_filter_distance_item, parent, false);
        return new DistanceListItemViewHolder(view);
      }
      case VIEW_TYPE_SORT_OPTION: {
        final View view = getLayoutInflater()
            .inflate(R.layout.place_filter_sort_option, parent, false);
        return new SortOptionListItemViewHolder(view);
      }
      case VIEW_TYPE_SORT_DIRECTION: {
        final View view = getLayoutInflater()
            .inflate(R.layout.place_filter_sort_order, parent, false);
        return new SortOrderListItemViewHolder(view);
      }
    }
    // Reached only for a code not listed above; getItemViewType throws for unknown items first, so
    // this is not hit through the normal item path.
    return null;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    PlaceFilterOptionListItem item = getItem(position);

    // Uses the item-based overload so the type and casts below are chosen from the same item.
    int viewType = getItemViewType(item);

    switch (viewType) {
      case VIEW_TYPE_PLACE_FILTER_CATEGORY:
        onBindCategoryViewHolder((PlaceFilterOptionCategoryListItem) item,
            (FilterCategoryListItemViewHolder) holder);
        break;
      case VIEW_TYPE_PLACE_FILTER_SUBCATEGORY:
        onBindSubcategoryViewHolder((PlaceFilterOptionSubcategoryListItem) item,
            (FilterSubcategoryListItemViewHolder) holder);
        break;
      case VIEW_TYPE_HEADER:
        onBindHeaderListItem((HeaderListItem) item, (HeaderListItemViewHolder) holder);
        break;
      case VIEW_TYPE_DIVIDER:
        // Dividers have no content to bind.
        break;
      case VIEW_TYPE_TEXT:
        onBindTextItemHolder((TextListItem) item, (TextListItemViewHolder) holder);
        break;
      case VIEW_TYPE_DISTANCE:
        onBindDistanceItemHolder((DistanceListItem) item, (DistanceListItemViewHolder) holder);
        break;
      case VIEW_TYPE_SORT_OPTION:
        onBindSortOptionItemHolder((SortOptionListItem) item, (SortOptionListItemViewHolder) holder);
        break;
      case VIEW_TYPE_SORT_DIRECTION:
        onBindSortDirectionItemHolder((SortOrderListItem) item,
            (SortOrderListItemViewHolder) holder);
        break;
      default:
        throw new IllegalArgumentException("Unhandled item type: " + item.getClass());
    }
  }

  private void onBindSortDirectionItemHolder(SortOrderListItem item,
      final SortOrderListItemViewHolder holder) {
    holder.title.setText(item.title);
    // The primary action means ascending and the secondary action means descending, each on its
    // own arrow container.
    listenForItemPrimaryActionClick(holder.ascendingArrowParent, holder);
    listenForItemSecondaryActionClick(holder.descendingArrowParent, holder);

    // When isAscending() is true the up arrow is the active one and the down arrow inactive, and
    // the reverse otherwise.
    final ImageView enabledArrow = item.isAscending()
        ? holder.ascendingArrow : holder.descendingArrow;
    final ImageView disabledArrow = item.isAscending()
        ? holder.descendingArrow : holder.ascendingArrow;
    // The active arrow gets the white icon on the accent circle and the inactive one the black
    // icon on an empty background, so both are reset on every bind.
    enabledArrow.setImageResource(enabledArrow == holder.ascendingArrow
        ? R.drawable.ic_arrow_upward_white_24dp : R.drawable.ic_arrow_downward_white_24dp);
    disabledArrow.setImageResource(disabledArrow == holder.ascendingArrow
        ? R.drawable.ic_arrow_upward_black_24dp : R.drawable.ic_arrow_downward_black_24dp);

    enabledArrow.setBackgroundResource(R.drawable.bg_circle_accent);
    disabledArrow.setBackgroundResource(R.drawable.empty);
  }

  private void onBindSortOptionItemHolder(SortOptionListItem item,
      SortOptionListItemViewHolder holder) {
    listenForItemPrimaryActionClick(holder.itemView, holder);
    holder.title.setText(item.title);
    holder.radioButton.setChecked(item.isEnabled());
  }

  private void onBindDistanceItemHolder(DistanceListItem item,
      DistanceListItemViewHolder holder) {
    // The maximum is set before the progress so the progress is not clamped against a stale
    // maximum from a recycled holder.
    holder.seekBar.setMax(item.getMaximum());
    holder.seekBar.setProgress(item.getProgress());
    holder.label.setText(item.getLabel());
    listenForItemSeekBarChange(holder.seekBar, holder);
  }

  private void onBindTextItemHolder(TextListItem item,
      TextListItemViewHolder holder) {
    holder.text.setText(item.text);
  }

  private void onBindSubcategoryViewHolder(PlaceFilterOptionSubcategoryListItem item,
      FilterSubcategoryListItemViewHolder filterSubcategoryListItemViewHolder) {
    // Skips the bind when the item is collapsed and the row is already zero-height, since it is
    // hidden anyway; an expanded item, or a row still showing from a previous bind, is bound and
    // its height is set to WRAP_CONTENT or 0.
    if (item.expanded ||
        (filterSubcategoryListItemViewHolder.itemView.getLayoutParams().height != 0)) {
      listenForItemPrimaryActionClick(filterSubcategoryListItemViewHolder.itemView,
          filterSubcategoryListItemViewHolder);
      filterSubcategoryListItemViewHolder.title.setText(item.getTitle());
      filterSubcategoryListItemViewHolder.checkBox.setChecked(item.enabled);
      filterSubcategoryListItemViewHolder.itemView.getLayoutParams().height =
          item.expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
    }
  }

  private void onBindHeaderListItem(HeaderListItem item,
      HeaderListItemViewHolder viewHolder) {
    viewHolder.title.setText(item.text);
  }

  private void onBindCategoryViewHolder(PlaceFilterOptionCategoryListItem categoryListItem,
      FilterCategoryListItemViewHolder viewHolder) {

    listenForItemPrimaryActionClick(viewHolder.itemView, viewHolder);
    listenForItemSecondaryActionClick(viewHolder.expandIndicator, viewHolder);

    viewHolder.title.setText(categoryListItem.getTitle());

    // The expand control works only for categories with children; INVISIBLE keeps its space so
    // titles stay aligned across rows.
    viewHolder.expandIndicator.setEnabled(!categoryListItem.getChildren().isEmpty());
    viewHolder.expandIndicator.setVisibility(
        viewHolder.expandIndicator.isEnabled() ? View.VISIBLE : View.INVISIBLE);

    // Location-type and facility-type groups show a "more" icon instead of an expand arrow; for
    // other categories the arrow points up when expanded and down when collapsed.
    boolean showMoreIcon =
        categoryListItem instanceof LocationTypeGroupListItem ||
            categoryListItem instanceof FacilityTypeGroupListItem;
    viewHolder.expandIndicator.setImageResource(
        showMoreIcon ? R.drawable.ic_more_horiz_black_24dp
            : categoryListItem.isExpanded() ? R.drawable.ic_keyboard_arrow_up_black_24dp
            : R.drawable.ic_keyboard_arrow_down_black_24dp
    );
    // The tint is cleared explicitly because a recycled holder may still carry the tint from a
    // group row.
    if (showMoreIcon) {
      viewHolder.expandIndicator.setColorFilter(darkGrey, PorterDuff.Mode.SRC_ATOP);
    } else {
      viewHolder.expandIndicator.clearColorFilter();
    }

    // Shows the category's enabled state on the checkbox.
    viewHolder.checkBox.setState(categoryListItem.isEnabled());

    // A category without a color hides the swatch with GONE, so it takes no space.
    Integer color = categoryListItem.getColor();
    if (color != null) {
      viewHolder.color.setVisibility(View.VISIBLE);
      ViewHelper.setSelectorBackgroundColor(viewHolder.color, color);
    } else {
      viewHolder.color.setVisibility(View.GONE);
    }
  }

  @Override public int getItemViewType(int position) {
    return getItemViewType(getItem(position));
  }

  private int getItemViewType(PlaceFilterOptionListItem item) {
    // Subcategory is tested before category, so an item that matches both is shown as a
    // subcategory row.
    if (item instanceof PlaceFilterOptionSubcategoryListItem) {
      return VIEW_TYPE_PLACE_FILTER_SUBCATEGORY;
    } else if (item instanceof PlaceFilterOptionCategoryListItem) {
      return VIEW_TYPE_PLACE_FILTER_CATEGORY;
    } else if (item instanceof HeaderListItem) {
      return VIEW_TYPE_HEADER;
    } else if (item instanceof DividerListItem) {
      return VIEW_TYPE_DIVIDER;
    } else if (item instanceof TextListItem) {
      return VIEW_TYPE_TEXT;
    } else if (item instanceof DistanceListItem) {
      return VIEW_TYPE_DISTANCE;
    } else if (item instanceof SortOptionListItem) {
      return VIEW_TYPE_SORT_OPTION;
    } else if (item instanceof SortOrderListItem) {
      return VIEW_TYPE_SORT_DIRECTION;
    } else {
      // Fails fast on an item class the adapter has no layout for.
      throw new IllegalArgumentException("Unknown item type: " + item.getClass());
    }
  }
}
