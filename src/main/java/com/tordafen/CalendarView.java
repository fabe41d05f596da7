/*
 * Shows a month as a grid of day cells colored by a daily level read from the database.
 * updateCalendar is the render path: it queries summaries for the month in currentDate and hands
 * them to the hosting activity. It then builds 37 dated cells starting on the Sunday on or before
 * the 1st and installs a new adapter. Horizontal swipes caught in dispatchTouchEvent move
 * currentDate by one month and render again. The adapter highlights only cells whose month equals
 * renderMonth, and the hosting context must be a MonthLogViewActivity.
 */
package com.tordafen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordafen.model.Day;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Month calendar grid; a horizontal swipe switches to the previous or next month.
 */
public class CalendarView extends LinearLayout {
    // for logging
    private static final String LOGTAG = "Calendar View";

    // how many day cells to show
    private static final int DAYS_COUNT = 6 * 6 + 1;


    // default date format
    private static final String DATE_FORMAT = "MMM yyyy";

    // date format
    private String dateFormat;

    // current displayed month
    private Calendar currentDate = Calendar.getInstance();

    //event handling
    private EventHandler eventHandler = null;

    // internal components
    private LinearLayout header;
    private ImageView btnPrev;
    private ImageView btnNext;
    private TextView txtDate;
    private GridView grid;

    /**
     * Daily summaries for the displayed month, replaced on each successful query; updateCalendar
     * consumes them in order when coloring cells.
     */
    private List<Day> days = new ArrayList<>();
    /**
     * X position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a swipe.
     */
    public float oldTouchValue = 0;

    // month currently rendered
    public int renderMonth = 0;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new OnSwipeTouchListener(context));
        initControl(context, attrs);
    }

    public CalendarView(Context context) {
        super(context);
        setOnTouchListener(new OnSwipeTouchListener(context));
    }

    /**
     * Load control xml layout
     */
    private void initControl(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this LinearLayout itself, which is why findViewById in assignUiElements
        // can find the header and grid.
        inflater.inflate(R.layout.control_calendar, this);

        loadDateFormat(attrs);
        // Order matters: the grid must be looked up before the long-press listener is attached and
        // before updateCalendar fills it.
        assignUiElements();
        assignClickHandlers();
        updateCalendar();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(new OnSwipeTouchListener(context));
        initControl(context, attrs);
    }

    /**
     * Load date format from attributes
     *
     * @param attributeSet
     */
    private void loadDateFormat(AttributeSet attributeSet) {
        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.CalendarView);

        try {
            dateFormat = ta.getString(R.styleable.CalendarView_dateFormat);
            // Falls back to "MMM yyyy" when the attribute is absent; recycle in finally runs even
            // if reading throws.
            if (dateFormat == null)
                dateFormat = DATE_FORMAT;
        } finally {
            ta.recycle();
        }
    }

    /**
     * Assign UI elements
     */
    private void assignUiElements() {
        header = findViewById(R.id.calendar_header);

        grid = findViewById(R.id.calendar_grid);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                oldTouchValue = ev.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
                float currentTouchValue = ev.getX();
                // A drift of more than 80 pixels to the right shows the previous month, and one to
                // the left shows the next. For example, down at x 300 and up at 150 gives 150, so
                // the month advances. Anything within 80 either way is no swipe.
                if (oldTouchValue - currentTouchValue < -80) {
                    currentDate.add(Calendar.MONTH, -1);
                    updateCalendar();
                }
                if (oldTouchValue - currentTouchValue > 80) {
                    currentDate.add(Calendar.MONTH, 1);
                    updateCalendar();
                }
                break;
        }
        // The event is still passed on, so child views such as the grid keep receiving touches
        // after a swipe.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Assign click handlers
     */
    private void assignClickHandlers() {
        // long-pressing a day
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> view, View cell, int position, long id) {
                // handle long-press
                if (eventHandler == null)
                    return false;
                // getItemAtPosition returns the adapter's DateAndColorCell, so only its date,
                // which is noon of that day, reaches the handler.
                eventHandler.onDayLongPress(((DateAndColorCell) view.getItemAtPosition(position)).date);
                return true;
            }
        });
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    public void updateCalendar() {
        updateCalendar(null);
    }

    public void updateCalendar(HashSet<Date> events) {
        ArrayList<DateAndColorCell> cells = new ArrayList<>();

        // determine the cell for current month's beginning
        Calendar calendar = (Calendar) currentDate.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Each cell is its day at noon, so a tapped day opens that day's log whatever the time.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        // DAY_OF_WEEK counts Sunday as 1, so this is how many leading cells come from the previous
        // month: a month starting on Wednesday (4) gets 3.
        int monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // move calendar backwards to the beginning of the week
        calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);

        // Month number only. The 37 cells span at most three adjacent months, so getView can tell
        // them apart with it.
        renderMonth = currentDate.get(Calendar.MONTH);
        // first and last day of the month for the summary query
        Calendar firstDayInMonth = (Calendar) currentDate.clone();
        firstDayInMonth.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
        // Midnight of the 1st, the start of the query range.
        firstDayInMonth.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));

        firstDayInMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstDayInMonth.set(Calendar.MINUTE, 0);
        firstDayInMonth.set(Calendar.SECOND, 0);
        firstDayInMonth.set(Calendar.MILLISECOND, 0);
        Calendar lastDayInMonth = (Calendar) currentDate.clone();
        firstDayInMonth.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
        lastDayInMonth.set(Calendar.DAY_OF_MONTH, currentDate.getActualMaximum(Calendar.DAY_OF_MONTH));

        lastDayInMonth.set(Calendar.HOUR_OF_DAY, 0);
        lastDayInMonth.set(Calendar.MINUTE, 0);
        lastDayInMonth.set(Calendar.SECOND, 0);
        lastDayInMonth.set(Calendar.MILLISECOND, 0);
        // daySummary stops before its end, so the end is the next month's first midnight.
        lastDayInMonth.add(Calendar.DATE, 1);
        DatabaseHandler db = new DatabaseHandler(getContext());

        int count = 0;

        try {
            // On any failure the exception is printed and days keeps its previous list, so the
            // cells below are colored from that list.
            days = db.daySummary(firstDayInMonth.getTime(), lastDayInMonth.getTime(), "30");
            ((MonthLogViewActivity) getContext()).setDays(days);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed whether or not the query threw, since the exception is caught above.
        db.close();

        // fill cells
        while (cells.size() < DAYS_COUNT) {

            // Cells and summaries are walked together: a cell takes the level of the next unused
            // summary when their day numbers match, else 0. With summaries for days 3 and 5, the
            // cells showing 3 and 5 get those levels and the rest get 0. Summaries must come in
            // ascending day order, since one whose day never matches holds back every later one.
            if (count < days.size() && calendar.get(Calendar.DAY_OF_MONTH) == days.get(count).getNumber()) {
                cells.add(new DateAndColorCell(calendar.getTime(), days.get(count).getLevel()));
                count++;
            } else {
                cells.add(new DateAndColorCell(calendar.getTime(), 0));
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // update grid
        grid.setAdapter(new CalendarAdapter(getContext(), cells, events));

        // update title
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        Date date = currentDate.getTime();
        if (getContext() != null)
            ((MonthLogViewActivity) getContext()).updateActionBarTitle(sdf.format(date));
    }

    /**
     * Builds each cell view. Cells of the rendered month get black semibold text and a background
     * chosen by Utils.getCalendarViewBgResource from their level. Cells of the neighbouring months
     * get white text and no background.
     */
    public class CalendarAdapter extends ArrayAdapter<DateAndColorCell> {
        // days with events
        private HashSet<DateAndColorCell> eventDays;

        // for view inflation
        private LayoutInflater inflater;

        public CalendarAdapter(Context context, ArrayList<DateAndColorCell> days, HashSet<Date> eventDays) {
            super(context, R.layout.control_calendar_day, days);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // day in question
            DateAndColorCell cellItem = getItem(position);
            // Date.getMonth is zero-based like Calendar.MONTH, so it compares directly with
            // renderMonth.
            int month = cellItem.date.getMonth();

            // inflate a new item view
            view = inflater.inflate(R.layout.control_calendar_day, parent, false);
            // Resource id 0 clears any background from the layout, so only in-month cells end up
            // with one.
            view.setBackgroundResource(0);

            // set text
            TextView textView = (TextView) view;
            textView.setTextColor(Color.WHITE);

            if (month == renderMonth) {
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Semibold.ttf"));
                int resourceInt = Utils.getCalendarViewBgResource(cellItem.level);
                view.setBackgroundResource(resourceInt);
            }

            textView.setText(String.valueOf(cellItem.date.getDate()));

            return view;
        }

    }

    /**
     * Assign event handler to be passed needed events
     */
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * This interface defines what events to be reported to the outside world
     */
    public interface EventHandler {
        void onDayPress(Date date);

        void onDayLongPress(Date date);
    }

    /**
     * Pairs a cell's date, set to noon, with its summary level; level is 0 where no summary
     * matched.
     */
    public class DateAndColorCell {
        public Date date;
        public double level;

        public DateAndColorCell(Date date, double level) {
            this.date = date;
            this.level = level;
        }

        @Override
        public String toString() {
            return String.format("%s, %f", date, level);
        }
    }
}
