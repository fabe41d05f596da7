/*
 * Serves as a stream predicate over the event and status pairs, through one shared instance.
 */
package app.listeners.diary.imports;

import android.support.v4.util.Pair;

import io.reactivex.functions.Predicate;

public final class PendingEventFilter implements Predicate {
    public static final PendingEventFilter instance = new PendingEventFilter();

    // Keeps only pairs whose second value is zero
    @Override
    public final boolean test(Object o) {
        Pair pair = (Pair) o;
        // second must hold a non-null Integer, because it is unboxed before the comparison.
        return ((Integer) pair.second).intValue() == 0;
    }
}
