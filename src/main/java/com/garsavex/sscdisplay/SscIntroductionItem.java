/*
 * Shows a chapter's introduction as a header row that spans the full grid width, with a title and
 * a short text. The constructor reads the chapter's texts for its language, picks the title and
 * text, and flattens both to one line of plain text. On bind, a missing title is replaced by a
 * string resource, and the text gets a line limit. A layout listener then checks whether the title
 * was cut off: if so, the title gets two lines and the text is hidden.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class SscIntroductionItem extends SscDisplayItem<SscIntroductionItem.SscIntroductionItemViewHolder> {

    /**
     * Line limits for the text: a guide's own introduction gets 2 lines, any other introduction
     * gets 4.
     */
    private static final int TEXT_MAX_LINES_DEFAULT = 4;
    private static final int TEXT_MAX_LINES_GUIDE_INTRODUCTION = 2;
    private String mText;
    private boolean mIsGuideIntroduction;

    public SscIntroductionItem(final ServerSideChapter chapter, final int color) {
        super(chapter, null, color);
        String title = null;
        String description;
        try {
            // The item counts as the guide's own introduction only when the child view id, the
            // parent view id and the guide id are all equal.
            mIsGuideIntroduction = chapter.getChildViewId() == chapter.getParentViewId() && chapter.getChildViewId() == chapter.getGuideId();
            final Texts texts = chapter.getTexts(chapter.getLanguage());
            // The teaser serves as the title only when the child and parent view ids match.
            // Otherwise the title stays null here.
            title = chapter.getChildViewId() == chapter.getParentViewId() ? texts.getTeaser() : null;
            description = texts.getDescription();
            // An empty description falls back to the teaser, but only when the child view is the
            // guide itself.
            description = TextUtils.isEmpty(description) && chapter.getChildViewId() == chapter.getGuideId() ? texts.getTeaser() : description;
            mText = description;
            if (null != title) {
                // Newlines become " - " before simple HTML is stripped, so "Old Town\nWalk" shows
                // as "Old Town - Walk".
                title = StringUtils.stripSimpleHtml(title.replace("\n", " - "));
            }
            setTitle(title);
            // A null description becomes "", so mText is never null after this line and the bind
            // hides the text view.
            description = StringUtils.stripSimpleHtml((description == null ? "" : description).replace("\n", " - "));
            mText = description;
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_introduction_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {
        return new SscIntroductionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscIntroductionItemViewHolder holder) {

        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        final Context context = holder.itemView.getContext().getApplicationContext();
        String title = getTitle();
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.guide_introduction_titlebar_text);
            // Storing the fallback means later getTitle calls return the same text as the one
            // shown.
            setTitle(title);
        }
        holder.title.setText(title);
        if (TextUtils.isEmpty(mText)) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setMaxLines(mIsGuideIntroduction ? TEXT_MAX_LINES_GUIDE_INTRODUCTION : TEXT_MAX_LINES_DEFAULT);
            holder.text.setText(mText);
        }

        // When this resource flag is true, the container keeps the background from its layout
        // instead of the item color.
        final boolean onlySingleColorHeader = context.getResources().getBoolean(R.bool.force_single_color_primary_headers);
        if (!onlySingleColorHeader) {
            holder.contentContainer.setBackgroundColor(getPrimaryColor());
        }

        // if the title gets ellipsized, allow it two lines and hide the text below it
        holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final AbsListView parent = getParentAbsListView(holder.itemView);
                // The title has no Layout before its first layout pass, and such passes are
                // skipped.
                if (null != holder && null != holder.itemView && null != holder.title && null != holder.title.getLayout()) {
                    if (holder.title.getLayout().getEllipsisCount(0) > 0) {
                        // title is ellipsized
                        holder.title.setSingleLine(false);
                        holder.title.setLines(2);
                        holder.title.setMaxLines(2);
                        holder.text.setVisibility(View.GONE);
                        if (null != parent) {
                            parent.invalidateViews();
                        }
                    } else {
                        // title has been laid out completely
                        final ViewTreeObserver observer = holder.itemView.getViewTreeObserver();
                        if (null != observer) {
                            observer.removeOnGlobalLayoutListener(this);
                            if (null != parent) {
                                parent.invalidateViews();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Walks up the parent chain and returns the first AbsListView. It returns null at the top of
     * the hierarchy or at a parent that is not a View, and the invalidate calls are then skipped.
     */
    private static AbsListView getParentAbsListView(final View view) {
        View v = view;
        while (null != v) {
            final ViewParent parent = v.getParent();
            if (null == parent || !(parent instanceof View)) {
                return null;
            }
            if (parent instanceof AbsListView) {
                return (AbsListView) parent;
            }
            v = (View) parent;
        }
        return null;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(final int totalSpans) {
        // Takes every span, so the header fills the whole row.
        return totalSpans;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    //
    //	H o l d e r   c l a s s
    //

    public static class SscIntroductionItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView text;
        private View contentContainer;
        final View primaryTapDetector;

        public SscIntroductionItemViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.SscIntroductionItem_Title);
            text = (TextView) view.findViewById(R.id.SscIntroductionItem_Text);
            contentContainer = view.findViewById(R.id.SscIntroductionItem_ContentContainer);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
