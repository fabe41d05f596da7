/*
 * Orders activity items by size, largest first, through one shared stateless instance.
 */
package app.analytics.listeners;

import com.tordafen.analytics.ActivitiesView;

import java.util.Comparator;

public final class ActivitySizeComparator implements Comparator {
    public static final ActivitySizeComparator instance = new ActivitySizeComparator();

    @Override
    public final int compare(Object firstObj, Object secondObj) {
        ActivitiesView.Item o1 = (ActivitiesView.Item) firstObj;
        ActivitiesView.Item o2 = (ActivitiesView.Item) secondObj;
        // Descending order: sizes 5 and 3 give -1, so the size 5 item comes first; equal sizes
        // give 0.
        return (o1.size > o2.size) ? -1 : (o1.size == o2.size) ? 0 : 1;
    }
}
