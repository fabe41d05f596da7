// Stand-in for FlexibleAdapter's AbstractHeaderItem: not served here (the served build is on
// AndroidX); the base of CalendarEntryHeaderItem, which supplies the layout, holder and binding.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A section header. The adapter shows it above the items that point at it; equals and hashCode
 * of the subclass decide which items those are.
 */
public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    @Override
    public boolean isEnabled() {
        return true;
    }
}
