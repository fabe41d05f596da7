package com.tordafen.diary.log;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Displays the top row of text views for each day in the log.
 */
public class HeaderFragment extends Fragment {
    /**
     * Arguments key for the week timestamp, written by newInstance and read back in onCreate.
     */
    private static final String TIMESTAMP = "timestamp";

    private final String TAG = HeaderFragment.class.getSimpleName();
    /**
     * updateDots ignores every call after this many, until onDestroyView resets the counter.
     */
    private static final int MAX_DOT_UPDATES = 7;
    private int dotsUpdated = 0; // Number of dot updates since the view was created
    private Unbinder unbinder;
    @BindView(R.id.diary_log_header_root_view)
    public ViewGroup headerLayout;
    private List<ViewGroup> daysViewGroups;
    private long timestamp; // time used to define this week to show

    /**
     * Makes the clicked day the active one.
     */
    private void onDayClicked(ViewGroup layout, View view) {
        // The tag must hold a decimal integer, because setActiveDay passes it to Integer.parseInt.
        final String day = layout.getTag().toString();
        setActiveDay(day);
    }

    /**
     * Recursively find all text views in the layout and apply the custom regular font
     */
    private void findAllTextViews(ViewGroup v) {
        // Walks nested groups depth-first, so text views at any depth get the regular font.
        final int count = v.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                findAllTextViews((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView)child).setTypeface(Utils.getContentRegularFont(getContext()));
            }
        }
    }

    /**
     * Return the value text for the position of the day in the week we are viewing.
     * @param offset The offset the text view is located (0 - 6 where day 0 is the first day of the week we are viewing.
     * @return The value to put in the text view.
     */
    private String getDayText(final int offset) {
        // The offset counts days from the week held in timestamp, so offset 0 is the week's first
        // shown day.
        final Calendar cal = TimeUtils.getDayForPosition(timestamp, offset);
        return String.valueOf(TimeUtils.getDayNumber(cal.getTimeInMillis()));
    }

    /**
     * The timestamp goes into the arguments rather than a field, so it survives the fragment being
     * recreated.
     */
    public static HeaderFragment newInstance(final long timestamp) {
        final HeaderFragment fragment = new HeaderFragment();

        // Add arguments to bundle incase destroyed
        Bundle args = new Bundle(1);
        args.putLong(TIMESTAMP, timestamp);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retrieve the set timestamp for this week.
     * @return The timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // With no arguments the timestamp stays 0.
            timestamp = args.getLong(TIMESTAMP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_diary_log_header, container, false);
        // Binding must come first, because headerLayout is null until it runs.
        unbinder = ButterKnife.bind(this, view);

        //  Recursively find all text views and apply the font.
        findAllTextViews(headerLayout);

        // Update each text view for each day
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        daysViewGroups = new ArrayList<>();
        for (int i = 0; i < headerLayout.getChildCount(); i++) {
            // Every child of headerLayout must be a ViewGroup. Its child 1 holds the dots, child 2
            // the date text and child 3 the active marker. Child order gives the day offset i.
            final ViewGroup dayLayout = (ViewGroup) headerLayout.getChildAt(i);
            // Set date value
            final TextView value = (TextView) dayLayout.getChildAt(2);
            value.setText(getDayText(i));

            // Make the day active when clicked
            dayLayout.setOnClickListener(v -> onDayClicked(dayLayout, v));
            // The list index equals the child position, and that index is the dayId used by
            // removeDot and updateDots.
            daysViewGroups.add(dayLayout);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // unbind clears headerLayout. Resetting the counter lets the next view accept dot updates
        // again.
        unbinder.unbind();
        dotsUpdated = 0;
        super.onDestroyView();
    }

    /**
     * Removes one dot underneath a day.
     * @param dayId Id of day the dot will be removed from.
     */
    public void removeDot(final int dayId) {
        // Needs onCreateView to have run, and dayId in 0 to size-1.
        final ViewGroup layout = daysViewGroups.get(dayId);
        final ViewGroup dots = (ViewGroup) layout.getChildAt(1);
        final int count = dots.getChildCount();
        if (count > 0) {
            // Removes the last dot only. With no dots this does nothing.
            dots.removeView(dots.getChildAt(count - 1));
        }
    }

    /**
     * Marks the day with the given tag as active and notifies the parent fragment.
     * @param tag The id of the specific day.
     */
    public void setActiveDay(final String tag) {
        // Calls made before the view exists are ignored, and the parent is not notified.
        if (daysViewGroups == null) {
            return;
        }
        for (int i = 0; i < daysViewGroups.size(); i++) {
            final ViewGroup dayLayout = daysViewGroups.get(i);
            final View v = dayLayout.getChildAt(3);
            // Tags are compared case-insensitively. Other days use INVISIBLE, so their marker
            // keeps its space and the row does not shift.
            if (tag.equalsIgnoreCase(dayLayout.getTag().toString())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
        // Tell parent fragment the active day changed
        final DiaryLogFragment fragment = (DiaryLogFragment) getParentFragment();
        if (fragment != null) {
            // A non-numeric tag throws NumberFormatException here.
            fragment.onDayChanged(Integer.parseInt(tag));
        }
    }

    /**
     * Update the dots underneath a day to indicate how many entries have been given for that day. Max of 4.
     * @param dayId Id of day the dots are updated for.
     * @param entryCount Number of dots to show (at most 4 are shown)
     */
    public void updateDots(final int dayId, final int entryCount) {
        if (dotsUpdated >= MAX_DOT_UPDATES) {
            return;
        }
        final int maxDots = 4;
        // Clamps to 4, so a count of 6 shows 4 dots. Zero or a negative count shows none.
        final int max = entryCount > maxDots ? maxDots : entryCount;
        if (getContext() != null) {
            final float padding = 4;
            // Converts 4 dp to pixels with rounding. At density 2.0, 4 × 2.0 + 0.5 = 8.5, which
            // gives 8 px.
            final int size = (int) ((padding * getContext().getResources().getDisplayMetrics().density) + 0.5f);
            final ViewGroup layout = daysViewGroups.get(dayId);
            final ViewGroup dots = (ViewGroup) layout.getChildAt(1);
            // Remove all dots
            dots.removeAllViews();
            // Add one dot per entry.
            for (int i = 0; i < max; i++) {
                final View dot = new View(getContext());
                dot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.circle_small_primary_dark));
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // This margin is 4 raw pixels, not dp.
                params.setMargins(0, 0, 4, 0); // Right margin only
                dot.setLayoutParams(params);

                dots.addView(dot);
            }
        }
        // The count also rises when there is no context and nothing was drawn.
        dotsUpdated++;
    }
}
