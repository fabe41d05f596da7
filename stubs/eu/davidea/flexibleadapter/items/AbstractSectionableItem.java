// Stand-in for FlexibleAdapter's AbstractSectionableItem: not served here (the served build is on
// AndroidX); the base of CalendarEntryItem, keeping the header it is shown under.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item of a header's section; the subclass supplies the layout, holder and binding.
 */
public abstract class AbstractSectionableItem<VH extends RecyclerView.ViewHolder, H extends IFlexible>
        implements ISectionable<VH, H> {

    private final H header;

    public AbstractSectionableItem(H header) {
        this.header = header;
    }

    @Override
    public H getHeader() {
        return header;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
