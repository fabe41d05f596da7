/*
 * Shows one day's valence ratings as eight three-hour slider fragments plus a stop-participation
 * fragment, and lets the user step back and forward through days. The shown day comes from
 * currentDate, which starts nine hours behind the clock, so before 09:00 the previous calendar day
 * is shown. Each date change recomputes currentDay (start of day in epoch seconds), reloads
 * entryList from the database for that day and userId, and rebuilds the list through
 * populateScrollView. The submit icon triggers a feedback sync before opening the dashboard.
 */
package com.tordafen;

import app.ble.DateBackClickListener;
import app.ble.DateFrontClickListener;
import app.ble.OpenDashboardFromValenceListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordafen.model.FeedbackEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ValenceActivity extends AppCompatActivity {

    /**
     * Created in onCreate; syncAndGoToDashboard relies on it being set.
     */
    private NetworkManager mNetworkManager;
    private DatabaseHandler db;


    public ScrollView scrollView;
    public LinearLayout llChild;
    public ImageView imageViewValenceBack;
    public ImageView ivSubmitValence;
    /**
     * Read from the cloud shared preferences in onCreate; -1 when no user id is stored.
     */
    public int userId;
    public List<FeedbackEntry> entryList;
    /**
     * Start of the shown day in epoch seconds, cast to int; used both as the database query key
     * and as the day stamped on placeholder entries.
     */
    public int currentDay;
    /**
     * Shifted back nine hours, so at 08:00 on the 5th this is 23:00 on the 4th and the 4th is the
     * first day shown.
     */
    public Date currentDate = new Date(new Date().getTime() - 9*60*60*1000);
    public DateFormat dateFormat = new SimpleDateFormat("EEEE d MMM yyyy");
    public TextView tvCurrentDate;
    public TextView tvBack;
    public TextView tvFront;

    private void goToDashboard(View v) {
        Intent nextActivity = new Intent(this, DashboardActivity.class);
        startActivity(nextActivity);
    }
    /**
     * Uses calendar arithmetic on the default time zone, so a day step keeps the wall-clock time
     * rather than adding a fixed 24 hours.
     */
    public static Date addDays(Date date, int days)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * The sync is only requested here; the dashboard opens straight after it.
     */
    private void syncAndGoToDashboard(View v) {
        mNetworkManager.syncFeedback();
        Intent nextActivity = new Intent(this, DashboardActivity.class);
        startActivity(nextActivity);
    }


    private void onBackDateClick(View view) {
        dateBack();
    }
    private void onFrontDateClick(View view) {
        dateFront();
    }
    /**
     * The forward button is made visible because any earlier day has a later one to return to.
     */
    public void dateBack() {
        currentDate = addDays(currentDate, -1);
        currentDay = (int) (Utils.getStartOfDay(currentDate).getTime() / 1000);
        tvCurrentDate.setText(dateFormat.format(currentDate));
        tvFront.setVisibility(View.VISIBLE);
        entryList = db.getFeedbackLogEntries(currentDay, userId);
        populateScrollView();
    }
     /**
      * No upper bound is checked here; only the forward button's visibility stops the user moving
      * past the current day.
      */
     public void dateFront() {
         currentDate = addDays(currentDate, 1);
         currentDay = (int) (Utils.getStartOfDay(currentDate).getTime() /1000);
         tvCurrentDate.setText(dateFormat.format(currentDate));
         // The nine hours removed from currentDate are added back, so the button hides once the
         // shifted date maps back to today.
         if(DateUtils.isToday(currentDate.getTime() + 9*60*60*1000) ) {
             tvFront.setVisibility(View.INVISIBLE);
         }
         entryList = db.getFeedbackLogEntries(currentDay, userId);
         populateScrollView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valence);

        // Uses the application context.
        mNetworkManager = new NetworkManager(getApplicationContext());

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        View headerContainer = getLayoutInflater().inflate(R.layout.header_valence, null);

        imageViewValenceBack= headerContainer.findViewById(R.id.imageViewValenceBack);
        imageViewValenceBack.setOnClickListener(new OpenDashboardFromValenceListener(this));

        ivSubmitValence= headerContainer.findViewById(R.id.ivSubmitValence);
        ivSubmitValence.setOnClickListener(view -> syncAndGoToDashboard(view));

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(headerContainer);
        }


        // Guarded so that a handler already set is reused rather than replaced.
        if(db == null) {
            db = new DatabaseHandler(this);
        }
        SharedPreferences cloudPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
        userId = cloudPreferences.getInt("user_id", -1);
        currentDay = (int) (Utils.getStartOfDay(currentDate).getTime() / 1000);


        tvCurrentDate = findViewById(R.id.tvCurrentDate);
        tvBack= findViewById(R.id.tvBack);
        tvFront= findViewById(R.id.tvFront);
        // Hidden at start because the first day shown is the latest one.
        tvFront.setVisibility(View.INVISIBLE);
        tvCurrentDate.setText(dateFormat.format(currentDate));
        tvBack.setOnClickListener(new DateBackClickListener(this));
        tvFront.setOnClickListener(new DateFrontClickListener(this));

        scrollView = findViewById(R.id.svValence);
        llChild = findViewById(R.id.llChild);


        // Loads the stored entries for the initial day; populateScrollView merges them into the
        // eight slots.
        entryList = db.getFeedbackLogEntries(currentDay, userId);
        populateScrollView();
    }


    @Override
    public void onResume() {
        super.onResume();
        if(db == null) {
            db = new DatabaseHandler(this);
        }
    }

    @SuppressLint("ResourceType")
    public void populateScrollView() {
        // Clears the frames from the previous day before the same container ids 1 to 9 are used
        // again.
        llChild.removeAllViews();
        List<FeedbackEntry>newFeedbackEntries = new ArrayList<>();


        // Builds one placeholder entry for each segment index 0 to 7, so every slot has an entry
        // even when nothing is stored.
        for(int i=1; i<9;i++){
            FeedbackEntry newFeedbackEntry = new FeedbackEntry(userId, currentDay, i-1);
            newFeedbackEntries.add(newFeedbackEntry);
        }
        // Stored entries replace placeholders by segment index; a segment outside 0 to 7 makes set
        // throw.
        for(FeedbackEntry storedEntry : entryList){
            newFeedbackEntries.set(storedEntry.segment, storedEntry);
        }

        for(int i = 1; i < 9; i++) {

            FrameLayout frameLayout = new FrameLayout(this);
            llChild.addView(frameLayout);

            // The frame id doubles as the container id for the fragment transaction below, and
            // frame i holds segment i-1.
            frameLayout.setId(i);
            frameLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(layoutParams);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ValenceSliderFragment();
            Bundle newBundle = new Bundle();
            FeedbackEntry feedbackEntry = newFeedbackEntries.get(i-1);
            // Each slider fragment receives its entry as a serialized argument and reads it back
            // in onViewCreated.
            newBundle.putSerializable("feedback_entry", feedbackEntry);
            fragment.setArguments(newBundle);
            fragmentTransaction.replace(i, fragment);
            fragmentTransaction.commit();

        }

        // stop participation section
        FrameLayout frameLayout = new FrameLayout(this);
        llChild.addView(frameLayout);

        // Id 9 follows the eight segment frames, so it cannot clash with them.
        frameLayout.setId(9);
        frameLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);

        FragmentTransaction stopParticipationFragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment stopParticipationFragment = new StopParticipationFragment();
        stopParticipationFragmentTransaction.replace(9, stopParticipationFragment, "offer_item_");
        stopParticipationFragmentTransaction.commit();

    }

}
