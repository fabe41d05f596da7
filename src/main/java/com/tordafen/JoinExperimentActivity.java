/*
 * Runs a three-page join flow in a ViewPager with a TabLayout indicator and a custom action bar
 * whose back image opens the dashboard. The page fragments forward their button clicks to
 * onButtonClicked, which acts on the view id. Depending on the button, it moves between pages,
 * closes the activity, opens ValenceActivity or starts a JoinExperimentTask. The task records the
 * join time and schedules notifications, then sends a PUT; if that throws, it undoes both and
 * returns to the description page with a toast.
 */
package com.tordafen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Date;

public class JoinExperimentActivity extends AppCompatActivity implements
        JoinExperimentFragment.OnButtonClickListener,
        DescriptionFragment.OnButtonClickListener,
        ThankYouFragment.OnButtonClickListener{

    private NetworkManager mNetworkManager;
    public ImageView imageViewJoinExperimentBack;
    /**
     * Must match the positions getItem maps: 0, 1 and 2.
     */
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;
    private PagerAdapter pagerAdapter;
    /**
     * Set while a join is running and cleared in onPostExecute or onCancelled, so a later click
     * can try again.
     */
    private JoinExperimentTask mJoinTask;

    /**
     * Opens the dashboard on top without finishing this activity.
     */
    private void openDashboard(View view) {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_experiment);

        ActionBar actionBar = getSupportActionBar();
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.header_join_experiment, null);

        imageViewJoinExperimentBack = viewGroup.findViewById(R.id.imageViewJoinExperimentBack);
        imageViewJoinExperimentBack.setOnClickListener(view -> openDashboard(view));

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(viewGroup);

        mPager = findViewById(R.id.pager);
        pagerAdapter = new JoinExperimentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // true makes the tabs rebuild whenever the adapter's data changes.
        tabLayout.setupWithViewPager(mPager, true);

        mNetworkManager = new NetworkManager(getApplicationContext());
    }

    /**
     * pageNumber is read once, before any move, so each case works from the page that was showing
     * when the button was tapped.
     */
    @Override
    public void onButtonClicked(View view) {
        int pageNumber = mPager.getCurrentItem();

        switch (view.getId()){

            case R.id.btnLearnMore:
                // The index is always below NUM_PAGES. ViewPager clamps past the last page, so on page 2
                // this stays put.
                if (pageNumber < NUM_PAGES) {
                    mPager.setCurrentItem(pageNumber + 1);
                }
                break;
            // Join advances to the thank-you page at once, before the server answers; a failure
            // later sends the pager back to page 1.
            case R.id.btnJoin:
                if (pageNumber < NUM_PAGES) {
                    mPager.setCurrentItem(pageNumber + 1);
                }

                // Only one task runs at a time; a click while one is in flight only moves the
                // page.
                if (mJoinTask == null) {
                    mJoinTask = new JoinExperimentTask();
                    mJoinTask.execute();
                }
                break;
            case R.id.btnNoThanks1:
                this.finish();
                break;
            // Steps back one page; on page 0 nothing happens.
            case R.id.btnNoThanks2:
                if (pageNumber > 0) {
                    mPager.setCurrentItem(pageNumber - 1);
                }
                break;
            case R.id.btnCheckOut:
                // finish() does not stop this method, so ValenceActivity is still started while
                // this activity closes.
                finish();
                Intent answerValenceIntent = new Intent(this, ValenceActivity.class);
                this.startActivity(answerValenceIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Static, so it holds no reference to the activity. Position 1 is the description page, 2 the
     * thank-you page, and 0 or any other value the join page.
     */
    public static class JoinExperimentPagerAdapter extends FragmentStatePagerAdapter {
        public JoinExperimentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new DescriptionFragment();
                case 2:
                    return new ThankYouFragment();
                default:
                    return new JoinExperimentFragment();
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Inner rather than static, so it can reach the pager, the network manager and the activity's
     * preferences.
     */
    public class JoinExperimentTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Clears the guard so Join can start a new task after a cancel.
         */
        @Override
        public void onCancelled() {
            mJoinTask = null;
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            SharedPreferences sharedPreferencesCloud = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferencesCloud.edit();

            Date now = new Date();
            // Seconds since the epoch cast to int; the value is correct only while it stays below
            // Integer.MAX_VALUE.
            int joinedAt = (int)((now.getTime()/1000) );
            editor.putInt("joined_experiment", joinedAt);
            // The local join time and the notifications are recorded before the request. When the
            // PUT fails, both are undone here and onPostExecute tells the user.
            editor.apply();

            Utils.scheduleMoodringNotifications(getApplicationContext());

            // Falls back to -1 when no user_id is stored, which sends the PUT to /api/users/-1.
            int userID =  sharedPreferencesCloud.getInt("user_id", -1);

            try {
                // Built by concatenation: joinedAt 123 gives {"joined_experiment":123}.
                String jsonData = "{\"joined_experiment\":"+ joinedAt+"}";

                // Failure is detected only through an exception; any exception raised while
                // sending lands in the catch below.
                mNetworkManager.request("PUT", "/api/users/"+userID, jsonData );

            } catch (Exception e) {
                System.out.println("Error while submitting joined_experiment to the API: " + e.toString());
                // Resets the stored join time to 0 and cancels the notifications scheduled above.
                editor.putInt("joined_experiment", 0).apply();
                Utils.cancelMoodringNotifications(getApplicationContext());
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread, so it may move the pager and show a toast.
         */
        @Override
        public void onPostExecute(Boolean success) {
            mJoinTask = null;
            // A join the server did not record goes back to the page with Join.
            if (!success) {
                mPager.setCurrentItem(1);
                Toast.makeText(JoinExperimentActivity.this, R.string.experiment_join_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
