// Stand-in for FlexibleAdapter's FlexibleViewHolder: not served here (the served build is on
// AndroidX); a RecyclerView holder with the constructors the diary import's items call.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Holder of one row of a FlexibleAdapter. The sticky flag is kept; headers are not drawn sticky.
 */
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder {

    private final boolean stickyHeader;

    public FlexibleViewHolder(View view, FlexibleAdapter<?> adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter<?> adapter, boolean stickyHeader) {
        super(view);
        this.stickyHeader = stickyHeader;
    }
}
