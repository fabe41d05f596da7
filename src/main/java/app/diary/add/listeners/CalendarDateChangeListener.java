/*
 * Copies the day chosen in a calendar view into a Calendar supplied by the caller, leaving its
 * time-of-day fields untouched.
 */
package app.diary.add.listeners;

import android.widget.CalendarView;

import com.tordafen.diary.add.AddFragment;

import java.util.Calendar;

public final class CalendarDateChangeListener implements CalendarView.OnDateChangeListener {

    public final AddFragment fragment;
    /**
     * Changed in place, so the caller holding this same Calendar sees each new date.
     */
    public final Calendar calendar;
    public final boolean isStart;

    public CalendarDateChangeListener(AddFragment fragment, Calendar calendar, boolean isStart) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.isStart = isStart;
    }

    @Override
    public final void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        // CalendarView and Calendar.MONTH both count months from zero, so the value passes through
        // unchanged; picking March gives 2.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

}
