/*
 * Maps an event and status pair back to its calendar event, as a map step in the import stream.
 */
package app.listeners.diary.imports;

import android.support.v4.util.Pair;

import com.google.api.services.calendar.model.Event;

import io.reactivex.functions.Function;

public final class EventExtractor implements Function {
    public static final EventExtractor instance = new EventExtractor();

    @Override
    public final Object apply(Object o) {
        Pair pair = (Pair) o;
        // The pair's first value must hold an Event, or the cast throws.
        return (Event) pair.first;
    }
}
