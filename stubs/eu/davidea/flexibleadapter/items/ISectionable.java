// Stand-in for FlexibleAdapter's ISectionable: not served here (the served build is on AndroidX);
// an item that belongs to the section of a header.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item shown below its header.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IFlexible> extends IFlexible<VH> {

    H getHeader();
}
