/*
 * Renders a sticky section header for a FlexibleAdapter list of imported calendar entries that
 * share one date, showing that date as formatted by TimeUtils. Its select-all control asks the
 * adapter for the section's items, sets each CalendarEntryItem's selected flag to the same value
 * and calls updateItem so every row rebinds and its checkbox follows. Headers compare equal by
 * date, so the adapter treats two headers for the same day as one section key.
 */
package com.tordafen.diary.Import;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Date;
import java.util.List;

public class CalendarEntryHeaderItem extends AbstractHeaderItem<CalendarEntryHeaderItem.ViewHolder> {
    private final Date date;
    /**
     * Decides what the next select-all tap does: while false a tap selects every entry, while true
     * it clears them. Only the select-all code flips it, and it starts false, so the first tap
     * selects.
     */
    private boolean allSelected = false;

    public CalendarEntryHeaderItem(Date date) {
        this.date = date;
    }

    private void toggleAllSelection(ViewHolder holder, View view) {
        // Items come from the adapter's section lookup for this header; each must be a
        // CalendarEntryItem or the cast throws.
        List<ISectionable> items = holder.adapter.getSectionItems(this);
        for (ISectionable item : items) {
            CalendarEntryItem entry = (CalendarEntryItem) item;
            if (allSelected) {
                entry.setSelected(false);
            } else {
                entry.setSelected(true);
            }
            holder.adapter.updateItem(entry);
        }
        // Flipped after the loop so every entry in the section gets the value chosen from the old
        // state.
        allSelected = !allSelected;
    }

    // Applies the regular content font to every TextView below the given group.
    private void findAllTextViews(ViewGroup parent, Context context) {
        int count = parent.getChildCount();
        for (int i =0; i< count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                findAllTextViews((ViewGroup) child, context);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTypeface(Utils.getContentRegularFont(context));
            }
        }
    }

    /**
     * Equal when both dates are equal or both are null; the exact class check keeps subclasses
     * from matching, and hashCode uses the same date so the two agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CalendarEntryHeaderItem that = (CalendarEntryHeaderItem) o;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int hashCode() {
        return date != null ? date.hashCode() : 0;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        findAllTextViews(holder.rootLayout, holder.rootLayout.getContext());
        holder.textViewDayName.setText(TimeUtils.formatDate(date));
        // The listener is replaced on every bind and repeats the toggleAllSelection steps against
        // this header's own allSelected state.
        holder.selectAll.setOnClickListener(view -> {
            List<ISectionable> items = holder.adapter.getSectionItems(CalendarEntryHeaderItem.this);
            for (ISectionable item : items) {
                CalendarEntryItem entry = (CalendarEntryItem) item;
                if (allSelected) {
                    entry.setSelected(false);
                } else {
                    entry.setSelected(true);
                }
                holder.adapter.updateItem(entry);
            }
            allSelected = !allSelected;
        });
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Passes true as the sticky-header flag to FlexibleViewHolder.
        return new ViewHolder(view, adapter, true);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.diary_import_header_layout;
    }

    public class ViewHolder extends FlexibleViewHolder {
        private FlexibleAdapter<IFlexible> adapter;
        public ViewGroup rootLayout;
        private final TextView textViewDayName;
        private final TextView selectAll;

        public ViewHolder(View itemView, FlexibleAdapter<IFlexible> adapter, boolean stickyHeader) {
            super(itemView, adapter, stickyHeader);
            this.adapter = adapter;
            rootLayout = itemView.findViewById(R.id.diary_import_header_root_view);
            textViewDayName = itemView.findViewById(R.id.diary_import_header_date);
            selectAll = itemView.findViewById(R.id.diary_import_header_select_all);
        }
    }
}
