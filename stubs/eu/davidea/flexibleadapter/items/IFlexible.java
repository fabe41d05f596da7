// Stand-in for FlexibleAdapter's IFlexible: not served here (the served build is on AndroidX); an
// item of the small FlexibleAdapter stand-in, with the members the diary import's items override.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * An adapter item that makes and fills its own row. Items of one layout share a view type.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    /** The row's layout, also used as the item's view type. */
    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);

    boolean isEnabled();
}
