/*
 * Drives two linked ViewPagers: a header with 52 week pages centred about half a year around
 * today, and a content pager with seven day pages. Selecting a header week reloads the content
 * fragments for that week's timestamp and re-marks userSelectedDay, while swiping the content
 * pager marks the matching day in the current header. userSelectedDay is the shared day index; it
 * is set from TimeUtils when the view is created and changed by onDayChanged. The month strip
 * shows the shown week's month and year, plus half of the neighbouring weeks' month names, and
 * forwards touches to the header pager. Both fragment collections are built once and reused when
 * the view is recreated.
 */
package com.tordafen.diary.log;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.diary.DiaryActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DiaryLogFragment extends Fragment {

    private static final String TAG = DiaryLogFragment.class.getSimpleName();
    private ContentAdapter contentAdapter;
    private HeaderAdapter headerAdapter;
    private Unbinder unbinder;
    /**
     * Week pages keyed by index 0 to 51, filled by setupHeaderFragments.
     */
    private SparseArray<HeaderFragment> headerFragments = new SparseArray<>();
    /**
     * Day index within the week (0 to 6), matching the content pager positions.
     */
    private int userSelectedDay = 0;
    @BindView(R.id.pager_header)
    public HeaderViewPager headerViewPager;
    @BindView(R.id.pager)
    public ViewPager contentViewPager;
    @BindView(R.id.diary_log_months)
    public ViewGroup monthsLayout;
    @BindView(R.id.previous_month)
    public TextView prevMonthView;
    @BindView(R.id.current_month)
    public TextView currentMonthView;
    @BindView(R.id.next_month)
    public TextView nextMonthView;
    private List<Fragment> contentFragments = new ArrayList<>();

    /**
     * Runs after every header layout pass, so the active-day marker and the month labels follow
     * whichever page is laid out.
     */
    private void onHeaderLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
        HeaderFragment headerFragment = getCurrentHeader();
        headerFragment.setActiveDay(String.valueOf(userSelectedDay));
        setMonthNames();
    }

    /**
     * Passing the events to the header pager lets swipes on the month strip change weeks.
     */
    private boolean onMonthsTouch(View view, MotionEvent motionEvent) {
        return headerViewPager.onTouchEvent(motionEvent);
    }

    private HeaderFragment getCurrentHeader() {
        return (HeaderFragment) headerAdapter.getItem(headerViewPager.getCurrentItem());
    }

    /**
     * Splits at length / 2, so for odd lengths the right half is longer: "March" gives "Ma" and
     * "rch"; "December" gives "Dece" and "mber".
     */
    private String getSideMonthText(String text, boolean left) {
        int splittingIndex = text.length() / 2;
        String month[] = {text.substring(0, splittingIndex), text.substring(splittingIndex)};
        return left ? month[0] : month[1];
    }

    private void setMonthNames() {
        HeaderFragment headerFragment = getCurrentHeader();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(headerFragment.getTimestamp());
        currentMonthView.setText(c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + c.get
                (Calendar.YEAR));

        // The label on the left shows the right half of the previous week's month name.
        c.add(Calendar.WEEK_OF_YEAR, -1);
        String previousActiveMonth = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        prevMonthView.setText(getSideMonthText(previousActiveMonth, false));

        // +2 weeks from the already shifted calendar lands one week after the header timestamp;
        // that month's left half goes on the right label.
        c.add(Calendar.WEEK_OF_YEAR, +2);
        String nextActiveMonth = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        nextMonthView.setText(getSideMonthText(nextActiveMonth, true));
    }

    private void setupContentFragments() {
        // The guard makes later onCreateView calls reuse the existing fragments instead of adding
        // seven more.
        if (contentFragments.size() == 0) {
            Pair<String, String> fragmentTitle;
            int currentDayDateNumber;
            for (int i = 0; i < 7; i++) {
                Calendar calendar = TimeUtils.getDayForPosition(i);
                fragmentTitle = TimeUtils.getFragmentTitle(calendar.getTimeInMillis());
                currentDayDateNumber = TimeUtils.getDayNumber(calendar.getTimeInMillis());

                // Each day spans 06:00:00 to 05:59:59 on the next calendar day, so entries before
                // 6 am count toward the previous day.
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long dayStartTimestamp = calendar.getTimeInMillis();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 5);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                long dayEndTimestamp = calendar.getTimeInMillis();

                ContentFragment contentFragment = ContentFragment.newInstance(fragmentTitle, dayStartTimestamp,
                        dayEndTimestamp, currentDayDateNumber, i);
                contentFragments.add(contentFragment);
            }
        }
    }

    /**
     * Returns the index of the header page that contains the current week.
     */
    private int setupHeaderFragments() {
        int skipped = 0;
        int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

        if (headerFragments.size() == 0) {
            HeaderFragment headerFragment;
            Calendar calc = Calendar.getInstance();
            // Starting 182 days (26 weeks) back puts today on page 26.
            calc.add(Calendar.DAY_OF_YEAR, -182); // subtract half a year
            for (int i = 0; i < 52; i++) { // focus on current week
                headerFragment = HeaderFragment.newInstance(calc.getTimeInMillis());
                headerFragments.put(i, headerFragment);
                calc.add(Calendar.DAY_OF_YEAR, +7);

                // After page i, calc sits at -182 + 7(i + 1) days; for i = 25 that is today, so
                // skipped becomes 26, the page starting today.
                if (calc.get(Calendar.WEEK_OF_YEAR) == currentWeek) {
                    skipped = i + 1;
                }
            }
        }
        // If the fragments already existed the loop is skipped and 0 is returned.
        return skipped;
    }

    /**
     * Start of the shown content page, which is 06:00 on that day as set in setupContentFragments.
     */
    public long getCurrentDayTimestamp() {
        ContentFragment contentFragment = (ContentFragment) contentAdapter.getItem(contentViewPager.getCurrentItem());
        return contentFragment.getStartDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diary_log, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        // Must be set before the pagers are configured, because the header listeners and the
        // content start page read it.
        userSelectedDay = TimeUtils.getCurrentDayPosition();
        int skipped = setupHeaderFragments();
        setupContentFragments();

        // init Header ViewPager
        headerAdapter = new HeaderAdapter(getChildFragmentManager(), headerFragments);
        headerViewPager.setAdapter(headerAdapter);
        // Set before the page listener is added, so no onPageSelected fires for the initial page.
        headerViewPager.setCurrentItem(skipped);
        headerViewPager.setOffscreenPageLimit(1);
        headerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reloads the day pages for the newly selected week, then re-marks the remembered
                // day in it.
                contentAdapter.updateFragments(getCurrentHeader().getTimestamp());
                getCurrentHeader() /* current frag in pager */.setActiveDay(String.valueOf
                        (userSelectedDay));
                setMonthNames();

                ((DiaryActivity) getActivity()).showFabButton(true); // update fab to new entry
            }
        });
        headerViewPager.addOnLayoutChangeListener(this::onHeaderLayoutChanged);

        // init Content ViewPager
        contentAdapter = new ContentAdapter(getChildFragmentManager(), contentFragments);
        contentViewPager.setAdapter(contentAdapter);
        contentViewPager.setCurrentItem(userSelectedDay);
        // A limit of 6 keeps all seven day pages alive on either side of the current one.
        contentViewPager.setOffscreenPageLimit(6);
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The content position is the day index, so it marks the same day in the header.
                getCurrentHeader().setActiveDay(String.valueOf(position));
                ((DiaryActivity) getActivity()).showFabButton(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // set TouchListener on the header months
        monthsLayout.setOnTouchListener(this::onMonthsTouch);
        return rootView;
    }

    /**
     * Records the day and animates the content pager to it; that pager's listener then marks the
     * header.
     */
    public void onDayChanged(int headerItemPosition) {
        userSelectedDay = headerItemPosition;
        contentViewPager.setCurrentItem(headerItemPosition, true);
    }

    @Override
    public void onDestroyView() {
        // Nulls the bound view fields before the view is torn down.
        unbinder.unbind();
        super.onDestroyView();
    }

    public void removeHeaderDot(int day) {
        // Both this and updateHeaderDots act only on the header week currently shown.
        getCurrentHeader().removeDot(day);
    }

    public void updateCurrentDayData() {
        ContentFragment contentFragment = (ContentFragment) contentAdapter.getItem(contentViewPager.getCurrentItem());
        // Refreshes the ring views of the day page currently shown.
        contentFragment.updateRingDataViews();
    }

    public void updateHeaderDots(int day, int entryCount) {
        getCurrentHeader().updateDots(day, entryCount);
    }
}
