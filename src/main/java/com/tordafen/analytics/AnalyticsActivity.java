/*
 * Shows monthly analytics: a header pager of months from the first stored month up to now, two
 * graph pages (activities at index 0, time at index 1), and average figures for the selected
 * month. onCreate builds the month header through setupHeaderAdapter, then the graph adapter, and
 * then loads averages for the latest month. After that, selecting a month page or finishing a
 * download runs showSelectedMonthData, which sends the month start to both graph fragments and
 * refreshes the averages. startDate, months and graphAdapter are shared by these paths, so
 * setupHeaderAdapter must run before any month arithmetic. The menu opens per-month dialogs built
 * from the graph fragments' data, and sharing the graph first goes through a storage-permission
 * check.
 */
package com.tordafen.analytics;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordafen.DatabaseHandler;
import com.tordafen.FetchDataActivity;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AnalyticsActivity extends FetchDataActivity {

    @BindView(R.id.progressBarAnalytics)
    public ProgressBar progressBar;

    @BindView(R.id.months_view_pager)
    public MonthsViewPager monthsViewPager;

    @BindView(R.id.graph_view_pager)
    public ViewPager graphViewPager;

    @BindView(R.id.analytics_average_mm_title)
    public TextView averageMMTitle;

    @BindView(R.id.analytics_average_mm)
    public TextView averageMM;

    @BindView(R.id.analytics_average_measured_title)
    public TextView averageMeasuredTitle;

    @BindView(R.id.analytics_average_measured)
    public TextView averageMeasured;

    @BindView(R.id.analytics_share_graph)
    public TextView shareText;

    private MonthsAdapter monthsAdapter;
    private ViewPagerAdapter graphAdapter;
    private DatabaseHandler db;
    /**
     * startDate is the month on header page 0 and the base for every month offset; currentDate is
     * set once in onCreate, so the range ends at the moment the screen opened.
     */
    private Long startDate, currentDate;
    /**
     * Number of header pages; the last page, months-1, is the latest month.
     */
    private int months = 0;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    /**
     * A first-month value equal to this is taken to mean there is no stored data.
     */
    public static final int emptyFlag = 0;

    /**
     * Adds the selected header index to startDate as a number of months and formats the result as
     * the long English month name, a space, then the year; used as the dialog title and as the
     * first line of shared text.
     */
    private String getCurrentMonthTimestamp() {
        int selectedItem = monthsViewPager.getCurrentItem();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.add(Calendar.MONTH, selectedItem);
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
                + " "
                + calendar.get(Calendar.YEAR);
    }

    /**
     * Passes the collected text, with no image, to the share helper.
     */
    private void shareActivitiesData(StringBuilder sBuilder, final View view) {
        Utils.shareTextAndImage(this, "Activities data", null, sBuilder.toString(), "Share Activities data");
    }

    public static void dismissActivitiesDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Lists one row per activity category with its average mood and average MM, both in the dialog
     * and in a text buffer that the Share button sends.
     */
    private void showActivitiesDataDialog() {
        LayoutInflater factory = this.getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.analytics_dialog_activities, null);

        TextView title = alertDialogView.findViewById(R.id.analytics_dialog_activities_title);
        ViewGroup layout = alertDialogView.findViewById(R.id.analytics_dialog_activities_layout);
        Button shareButton = alertDialogView.findViewById(R.id.analytics_dialog_activities_share);
        Button closeButton = alertDialogView.findViewById(R.id.analytics_dialog_activities_close);
        String currentMonth = getCurrentMonthTimestamp();
        title.setText(currentMonth);

        // Index 0 is the activities graph because onCreate adds it first; this cast relies on that
        // order.
        List<ActivitiesData> activities = ((GraphFragment) graphAdapter.getItem(0)).getActivitiesData();

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(currentMonth).append("\n");
        sBuilder.append("Category" + " - " + "Avg. Mood" + " - " + "Avg. MM").append("\n");

        // Each row is added to the dialog layout and appended to sBuilder in the same pass, so the
        // shown text and the shared text match line for line.
        for (ActivitiesData activity: activities) {
            TextView textView = new TextView(this);
            String text = activity.getCategory()+
                    " - ["+activity.getMood() + "]" +
                    " - ["+activity.getAverageMM() + "]";
            textView.setText(text);
            textView.setId(View.generateViewId());
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(textView);
            sBuilder.append(text).append("\n");
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(alertDialogView)
                .create();
        // The button listeners capture sBuilder and alertDialog, so both stay effectively final
        // locals.
        alertDialog.show();

        shareButton.setOnClickListener(view -> shareActivitiesData(sBuilder, view));
        closeButton.setOnClickListener(view -> dismissActivitiesDialog(alertDialog, view));
    }

    private void shareTimeData(StringBuilder sBuilder, View view) {
        Utils.shareTextAndImage(this, "Time data", null, sBuilder.toString(), "Share Time data");
    }

    public static void dismissTimeDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void showTimeDataDialog() {
        LayoutInflater factory = this.getLayoutInflater();
        final View alertDialogView = factory.inflate(R.layout.analytics_dialog_time, null);

        TextView title = alertDialogView.findViewById(R.id.analytics_dialog_time_title);
        ViewGroup layout = alertDialogView.findViewById(R.id.analytics_dialog_time_layout);
        Button shareButton = alertDialogView.findViewById(R.id.analytics_dialog_time_share);
        Button closeButton = alertDialogView.findViewById(R.id.analytics_dialog_time_close);
        String currentMonth = getCurrentMonthTimestamp();
        title.setText(currentMonth);

        // Index 1 is the time graph, the second fragment added in onCreate.
        HashMap<Integer, Integer> timeData = ((GraphFragment) graphAdapter.getItem(1)).getTimeData();

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(currentMonth).append("\n");
        sBuilder.append("Day" + " - " + "Avg. MM").append("\n");

        // Rows are read by day number from 1 up to the map size, so a map with 3 entries is
        // queried for keys 1, 2 and 3 in that order.
        for (int i=1; i<=timeData.size(); i++) {
            TextView textView = new TextView(this);
            String text = i + " - " + timeData.get(i);
            textView.setText(text);
            textView.setId(View.generateViewId());
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(textView);
            sBuilder.append(text).append("\n");
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(alertDialogView)
                .create();
        alertDialog.show();

        shareButton.setOnClickListener(view -> shareTimeData(sBuilder, view));
        closeButton.setOnClickListener(view -> dismissTimeDialog(alertDialog, view));
    }

    /**
     * Saves and shares whichever graph page is visible, so the Share action follows the current
     * tab.
     */
    private void saveGraphAndShare() {
        int selectedFragment = graphViewPager.getCurrentItem();
        GraphFragment currentFragment = (GraphFragment) graphAdapter.getItem(selectedFragment);
        currentFragment.saveGraphToDeviceAndShare();
    }

    /**
     * Below Android 6.0, or with the permission already granted, sharing runs at once. Otherwise
     * the permission is requested, with an explanation dialog first when the system says one
     * should be shown, and the share resumes in onRequestPermissionsResult.
     */
    public void checkWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.runtime_permission_dialog_title_write_storage)
                        .setMessage(R.string.runtime_permission_dialog_message_write_storage)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                (dialog, which) -> requestWriteStoragePermission(dialog, which))
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            saveGraphAndShare();
        }

    }

    /**
     * Called from the explanation dialog's OK button; the dialog and button arguments are not
     * used.
     */
    private void requestWriteStoragePermission(DialogInterface dialog, int which) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array counts as a denial, as does a first result that is
                // not granted; only a grant goes on to the share.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveGraphAndShare();
                } else {
                    Toast.makeText(this,
                            R.string.runtime_permission_toast_read_storage__start_practice_denied,
                            Toast.LENGTH_LONG)
                            .show();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before ButterKnife.bind so that the bound views exist when the fields
        // are filled.
        setContentView(R.layout.activity_analytics);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        // Captured once; setupHeaderAdapter and both graph fragments use this same value.
        currentDate = System.currentTimeMillis();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Takes the toolbar's first child to be its title TextView.
        TextView titleTextView = (TextView) toolbar.getChildAt(0);
        titleTextView.setTypeface(Utils.getTitleFont(getApplicationContext()));

        db = new DatabaseHandler(this);
        Typeface font = Utils.getContentRegularFont(this);
        averageMMTitle.setTypeface(font);
        averageMM.setTypeface(font);
        averageMeasuredTitle.setTypeface(font);
        averageMeasured.setTypeface(font);
        shareText.setTypeface(font);
        // Needs db assigned above, since it reads the first month of data.
        setupHeaderAdapter();

        // The page margin depends on the pager's measured width, which is only known after layout,
        // and the listener removes itself so it runs once. The negative margin lets neighbouring
        // months show at the sides: a width of 900 px gives a margin of -400 px.
        monthsViewPager.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        monthsViewPager.setPageMargin(
                                - (monthsViewPager.getMeasuredWidth()*4) / 9);
                        monthsViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Added after setupHeaderAdapter has selected the last page, so that first selection does
        // not reach showSelectedMonthData; its averages are loaded at the end of onCreate instead.
        monthsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showSelectedMonthData(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // The order of the fragments fixes the indices used elsewhere: 0 for activities, 1 for
        // time.
        graphAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        graphAdapter.addFrag(GraphFragment.newInstance(0, currentDate),
                getResources().getString(R.string.analytics_fragment_activities));
        graphAdapter.addFrag(GraphFragment.newInstance(1, currentDate),
                getResources().getString(R.string.analytics_fragment_time));
        graphViewPager.setAdapter(graphAdapter);
        // With two pages the limit is 1, so both graph fragments stay created and can both take
        // month updates.
        graphViewPager.setOffscreenPageLimit(graphAdapter.getCount()-1);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(graphViewPager);
        // Walks the tab strip, which is the TabLayout's first child, and each tab's children to
        // apply the content font to the tab titles.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Utils.getContentFont(getApplicationContext()));
                }
            }
        }

        // months-1 matches the page selected in setupHeaderAdapter.
        showAverageData(months-1);
    }

    /**
     * Rebuilds the month header from the database's first month up to currentDate and selects the
     * last month. When the database returns zero, startDate becomes currentDate, so the range
     * holds only as many months as TimeUtils.monthsBetween counts for that one instant.
     */
    private void setupHeaderAdapter() {
        startDate = db.getFirstMonthOfData();
        if (startDate == emptyFlag) startDate = currentDate;
        months = TimeUtils.monthsBetween(startDate, currentDate);
        monthsAdapter = new MonthsAdapter(getSupportFragmentManager(),
                startDate, months);
        monthsViewPager.setAdapter(monthsAdapter);
        // Keeps up to five pages on each side of the current one in memory.
        monthsViewPager.setOffscreenPageLimit(5);
        monthsViewPager.setCurrentItem(months-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analytics_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.analytics_menu_activities:
                showActivitiesDataDialog();
                break;
            case R.id.analytics_menu_time:
                showTimeDataDialog();
                break;
            // Flips the item's checked state and applies the new state to the activities graph
            // only.
            case R.id.analytics_menu_grid:
                GraphFragment graphFragment = (GraphFragment) graphAdapter.getItem(0);
                if (!item.isChecked()) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
                graphFragment.setShowGrid(item.isChecked());
                break;
        }
        // Lets the superclass handle any other item, such as the Up arrow.
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.analytics_share_graph)
    public void onShareClick() {
        checkWriteStoragePermission();
    }

    @Override
    public void setProgressBarValue(int value) {
        progressBar.setProgress(value);
    }

    @Override
    public void setProgressbarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * The data may now start at an earlier month, so the header is rebuilt before the graphs and
     * averages are refreshed for the selected page.
     */
    @Override
    public void onDownloadFinished() {
        setupHeaderAdapter();
        showSelectedMonthData(monthsViewPager.getCurrentItem());
    }

    /**
     * Creates one MonthsFragment per month, counting from startTime; FragmentStatePagerAdapter may
     * destroy fragments outside the offscreen limit and create them again through getItem.
     */
    public static class MonthsAdapter extends FragmentStatePagerAdapter {
        private int months;
        private long startTime;

        public MonthsAdapter(FragmentManager fragmentManager, long startTime, int months) {
            super(fragmentManager);
            this.startTime = startTime;
            this.months = months;
        }

        @Override
        public int getCount() {
            return months;
        }

        /**
         * Each page's timestamp is startTime moved forward by position months, then set to day 1
         * with the HOUR field at 6 and minutes and seconds at 0; position 2 therefore gives the
         * first of the month two months after startTime.
         */
        @Override
        public Fragment getItem(int position) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(startTime);
            time.add(Calendar.MONTH, position);
            time.set(Calendar.DAY_OF_MONTH, 1);
            time.set(Calendar.HOUR, 6);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            return MonthsFragment.newInstance(time.getTimeInMillis());
        }
    }

    /**
     * Queries averages from the first day of the selected month at 00:00:00 to its last day at
     * 23:59:59. getActualMaximum is read after moving to the target month, so February gives 28 or
     * 29 and April gives 30.
     */
    private void showAverageData(int selectedMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.add(Calendar.MONTH, selectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Shadows the startDate field; only this local bound goes to the query.
        long startDate = calendar.getTimeInMillis();

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long endDate = calendar.getTimeInMillis();

        Pair<Integer, Integer> data = db.getAnalyticsAverageData(startDate, endDate);
        // A zero average is shown as "--" rather than 0; the second value is a duration formatted
        // by Utils.formatDuration.
        if (data.first != 0) {
            averageMM.setText(String.valueOf(data.first));
        }
        else {
            averageMM.setText("--");
        }
        if (data.second != 0) {
            averageMeasured.setText(Utils.formatDuration(data.second));
        } else {
            averageMeasured.setText("--");
        }
    }

    /**
     * Finds the selected month's first instant the same way as showAverageData, sends it to both
     * graph fragments, then refreshes the averages.
     */
    private void showSelectedMonthData(int selectedMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.add(Calendar.MONTH, selectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long selectedMonthTimestamp = calendar.getTimeInMillis();

        GraphFragment activitiesFragment = (GraphFragment) graphAdapter.getItem(0);
        activitiesFragment.showSelectedMonthData(selectedMonthTimestamp);
        GraphFragment timeFragment = (GraphFragment) graphAdapter.getItem(1);
        timeFragment.showSelectedMonthData(selectedMonthTimestamp);

        showAverageData(selectedMonth);
    }

    /**
     * Keeps fragments and their tab titles in two parallel lists; addFrag appends to both, so
     * index i in one list belongs to index i in the other.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the stored instance rather than a new one, so the activity's casts reach the
         * same fragments it set up.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
    }

}
