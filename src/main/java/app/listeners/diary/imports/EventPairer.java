package app.listeners.diary.imports;

import android.support.v4.util.Pair;

import com.google.api.services.calendar.model.Event;

import io.reactivex.functions.BiFunction;

public final class EventPairer implements BiFunction {
    public static final EventPairer instance = new EventPairer();

    /**
     * Pairs an event with its Integer import status. Later steps read pair.first and pair.second.
     */
    @Override
    public final Object apply(Object o, Object o1) {
        Event event = (Event) o;
        Integer status = (Integer) o1;
        return new Pair<>(event, status);
    }
}
