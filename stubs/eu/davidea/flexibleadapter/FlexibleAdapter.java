// Stand-in for FlexibleAdapter's FlexibleAdapter: not served here (the served build is on
// AndroidX, which cannot sit in the support RecyclerView); a small working adapter with the
// members the diary import calls.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a list of items, each making and binding its own row. The list given holds items that
 * may point at a header: when headers are displayed, each header is shown once, followed by all
 * its items in list order, then the next header. Items are found again through their own equals.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The items as given, without headers. */
    private final List<T> source = new ArrayList<>();
    /** The rows shown: headers and items. */
    private final List<T> rows = new ArrayList<>();
    /** For each view type (a layout), an item that creates its holder. */
    private final Map<Integer, T> itemsByViewType = new HashMap<>();
    private boolean displayHeaders = false;
    private boolean stickyHeaders = false;

    /**
     * @param items the first items, or null for none
     */
    public FlexibleAdapter(List<T> items) {
        if (items != null) {
            source.addAll(items);
        }
        buildRows();
    }

    /** Shows the headers of the items, now and on every update. */
    public void setDisplayHeadersAtStartUp(boolean displayHeaders) {
        this.displayHeaders = displayHeaders;
        buildRows();
        notifyDataSetChanged();
    }

    /** Kept only: headers scroll with the list. */
    public void setStickyHeaders(boolean sticky) {
        this.stickyHeaders = sticky;
    }

    /** Replaces all items with the given ones (null for none). */
    public void updateDataSet(List<T> items) {
        source.clear();
        if (items != null) {
            source.addAll(items);
        }
        buildRows();
        notifyDataSetChanged();
    }

    /** Removes every item and header. */
    public void clear() {
        source.clear();
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /** The header or item shown at the position, or null outside the list. */
    public T getItem(int position) {
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    /**
     * Puts the given item in place of the equal one shown and rebinds its row. An item not shown
     * is ignored.
     */
    public void updateItem(T item) {
        int position = rows.indexOf(item);
        if (position < 0) {
            return;
        }
        rows.set(position, item);
        int sourceIndex = source.indexOf(item);
        if (sourceIndex >= 0) {
            source.set(sourceIndex, item);
        }
        notifyItemChanged(position);
    }

    /** The items whose header equals the given one, in list order. */
    public List<ISectionable> getSectionItems(IFlexible header) {
        List<ISectionable> sectionItems = new ArrayList<>();
        for (T item : source) {
            if (item instanceof ISectionable && header.equals(((ISectionable) item).getHeader())) {
                sectionItems.add((ISectionable) item);
            }
        }
        return sectionItems;
    }

    @Override
    public int getItemViewType(int position) {
        T item = rows.get(position);
        int viewType = item.getLayoutRes();
        itemsByViewType.put(viewType, item);
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = itemsByViewType.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return item.createViewHolder(view, self());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        rows.get(position).bindViewHolder(self(), holder, position, payloads);
    }

    @SuppressWarnings("unchecked")
    private FlexibleAdapter<IFlexible> self() {
        return (FlexibleAdapter<IFlexible>) (FlexibleAdapter<?>) this;
    }

    /** Lays the items out as rows, each header before all of its items. */
    @SuppressWarnings("unchecked")
    private void buildRows() {
        rows.clear();
        Set<T> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (T item : source) {
            if (placed.contains(item)) {
                continue;
            }
            IFlexible header = item instanceof ISectionable ? ((ISectionable) item).getHeader() : null;
            if (!displayHeaders || header == null) {
                rows.add(item);
                placed.add(item);
                continue;
            }
            rows.add((T) header);
            for (T other : source) {
                if (!placed.contains(other) && other instanceof ISectionable
                        && header.equals(((ISectionable) other).getHeader())) {
                    rows.add(other);
                    placed.add(other);
                }
            }
        }
    }
}
