/*
 * Drives one practice session on screen: a start layout with a minute picker, a live graph of
 * readings, and a results layout that saves the practice. Starting goes through an optional
 * storage permission into startPractice, which hands the duration in seconds to PracticeActivity.
 * While resumed, two local broadcast receivers feed the screen: one appends readings to the chart
 * and tracks the connection, the other updates the countdown and, when it ends, shows the
 * completed graph. Continue optionally saves the chart image and opens the results, and finishing
 * stores the name and a diary entry. The entries list, the PracticeStarted timestamp and the
 * practice_* preference flags are shared across these steps, and the flags decide which layout
 * showViewBasedOnPracticeState restores.
 */
package com.tordafen.practice.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.tordafen.DatabaseHandler;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.practice.PracticeActivity;
import com.tordafen.practice.models.Practice;
import com.tordafen.practice.models.PracticeData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PracticeFragment extends Fragment {

    private static final String TAG = PracticeFragment.class.getSimpleName();

    /**
     * Serves as the chart data set label, the description text and the single label given to the
     * x-axis formatter.
     */
    private static final String EMPTY = "";
    /**
     * Action strings used both for the IntentFilters registered in onResume and for the action
     * checks inside the receivers.
     */
    private static final String COUNTDOWN_SERVICE = "countdownService";
    private static final String BT_DATA_RECEIVER = "bluetoothDataReceiver";
    /**
     * Request codes given to requestPermissions and matched in onRequestPermissionsResult to
     * choose what runs after the user answers.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    private static final Integer PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Upper limit, in minutes, for the duration picker; onIncreaseDurationClicked stops at this
     * value.
     */
    private static final Integer MAX_MINUTES = 60;

    /**
     * Bound by ButterKnife in onCreateView and released in onDestroyView, so these views are
     * usable only between those two calls.
     */
    @BindView(R.id.practice_finished_share) public Button sharePracticeButton;
    @BindView(R.id.practice_button_start) public Button buttonStart;
    @BindView(R.id.practice_button_cancel) public Button buttonCancel;
    @BindView(R.id.practice_finished_finish) public Button buttonFinish;
    @BindView(R.id.tv_decrease_duration) public TextView textViewDecreaseDuration;
    @BindView(R.id.tv_increase_duration) public TextView textViewIncreaseDuration;
    @BindView(R.id.practice_text_view_selected_duration) public TextView textViewSelectedDuration;
    @BindView(R.id.practice_start_connection_text_view) public TextView connectionTextView;
    @BindView(R.id.practice_start_layout) public ViewGroup practiceStartLayout;
    @BindView(R.id.practice_finished_layout) public ViewGroup practiceFinishedLayout;
    @BindView(R.id.practice_finished_results_left) public ViewGroup practiceResultsLeft;
    @BindView(R.id.practice_finished_results_middle) public ViewGroup practiceResultsMiddle;
    @BindView(R.id.practice_finished_results_right) public ViewGroup practiceResultsRight;
    @BindView(R.id.practice_graph_completed_views) public ViewGroup graphCompletedViews;
    @BindView(R.id.practice_finished_name_text_input_layout) public TextInputLayout textInputLayout;
    @BindView(R.id.practice_graph_save_check_box) public CheckBox graphSaveCheckBox;
    @BindView(R.id.practice_text_view_duration) public TextView textViewDuration;
    @BindView(R.id.practice_graph_layout) public ViewGroup practiceGraphLayout;
    @BindView(R.id.practice_graph_button_continue) public Button buttonContinue;
    @BindView(R.id.practice_finished_level_value_text_view) public TextView textViewFinishLevel;
    @BindView(R.id.practice_finished_duration) public TextView textViewFinishedDuration;
    @BindView(R.id.practice_finished_average) public TextView textViewFinishedAverage;
    @BindView(R.id.practice_finished_score) public TextView textViewFinishedScore;
    @BindView(R.id.practice_graph_chart) public LineChart chart;
    @BindView(R.id.practice_finished_name_edit_text) public EditText editTextPracticeName;

    private Unbinder unbinder;
    /**
     * Created lazily in onResume or showViewBasedOnPracticeState, whichever runs first.
     */
    private DatabaseHandler db;
    /**
     * Kept in seconds while the picker shows minutes; setDuration converts, and this value also
     * sets the x-axis maximum and goes to the activity.
     */
    private long practiceDuration = 60L; // Duration in seconds
    /**
     * The same list object given to the LineDataSet in setupChart, so the receiver, resetChartData
     * and startPractice change it in place and never replace it.
     */
    private List<Entry> entries;
    /**
     * Epoch milliseconds that x values are measured from; set to now by startGraphView and to the
     * stored start time by resetChartData.
     */
    private long PracticeStarted;
    /**
     * Makes sure the (0,0) placeholder is overwritten by only the first live reading;
     * startPractice clears it again.
     */
    private boolean fistEntryReplaced = false;
    /**
     * Stays null until saveGraphAsImage succeeds; onShareClicked passes it along as the image to
     * share.
     */
    private String chartImageName = null;


    /**
     * Handles two kinds of extras on the same action: a saved reading to plot, and the link state
     * that enables or disables the start button.
     */
    private BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getExtras() != null) && (intent.getAction().equalsIgnoreCase(BT_DATA_RECEIVER))) {

                // New entry added
                if (intent.getExtras().getBoolean("dataSaved")) {
                    // The x value is the number of seconds since PracticeStarted; a reading saved
                    // 90,500 ms after the start is plotted at x = 90.5.
                    long millis = System.currentTimeMillis() - PracticeStarted;
                    float sec = millis / (float)1000;
                    // The y value is the level of the reading just saved, which the intent carries.
                    int yVal = intent.getExtras().getInt("mm");
                    entries.add(new Entry(sec, yVal));

                    // The first's entry y is 0 - we need to replace it so the graph will be created according to the data
                    if (!fistEntryReplaced) {
                        // Example: with the placeholder (0,0) and a first reading of 42 at 1.2 s,
                        // the list becomes (0,42),(1.2,42), so the line starts flat at the first
                        // level and does not rise from zero. If resetChartData has already swapped
                        // the placeholder for stored readings, the check usually finds no (0,0)
                        // point and changes nothing.
                        Entry firstEntry = entries.get(0);

                        if ((firstEntry.getX() == 0) && (firstEntry.getY() == 0)) {
                            firstEntry.setX(0);
                            firstEntry.setY(yVal);
                            fistEntryReplaced = true;
                        }
                    }

                    // The chart has to be told its data changed before invalidate redraws it with
                    // the new point.
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }

                // Bluetooth connection established
                if (intent.getExtras().getBoolean("connected")) {
                    buttonStart.setEnabled(true);
                    connectionTextView.setText(R.string.practice_start_connected);
                    connectionTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                } else {
                    // An intent without a true connected extra comes here, a data-only intent
                    // included, because getBoolean returns false for a missing key.
                    buttonStart.setEnabled(false);
                    connectionTextView.setText(R.string.practice_start_not_connected);
                    connectionTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.bright_red));
                }
            }
        }
    };

    /**
     * Receives the remaining time on each tick and a finished flag at the end, which moves the
     * screen to the completed graph.
     */
    private BroadcastReceiver countdownBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getExtras() != null) && (intent.getAction().equalsIgnoreCase(COUNTDOWN_SERVICE))) {
                // If timeLeft is missing, 60 seconds is shown.
                long timeLeft = intent.getLongExtra("timeLeft", 60L);
                boolean countdownFinished = intent.getBooleanExtra("finished", false);
                updateDuration(timeLeft);

                // The log adapter is refreshed first so the finished practice already appears in
                // the activity's list when the graph is shown.
                if (countdownFinished) {
                    ((PracticeActivity) getActivity()).updatePracticeLogAdapter(); // Update practice's log after finished
                    showGraphFinishedView();
                }
            }
        }
    };

    /** Request permission to read external storage. */
    private void requestReadStoragePermission(DialogInterface dialog, int id) {
        // The parameters match DialogInterface.OnClickListener so this can be passed as a method
        // reference from the rationale dialog; the user's answer comes back through
        // onRequestPermissionsResult.
        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    /** Request permission to write external storage. */
    private void requestWriteStoragePermission(DialogInterface dialog, int id) {
        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registered by hand in onCreateView; passing true makes onPracticeFinishClicked open the
     * practice log instead of the start layout.
     */
    private void onFinishButtonClicked(View view) {
        onPracticeFinishClicked(true);
    }

    /**
     * Reads the picker's minutes back from its label, so the label must always hold a plain
     * integer, which setDuration guarantees; other text would make parseInt throw
     * NumberFormatException.
     */
    private int getSelectedDuration() {
        String durationStr = textViewSelectedDuration.getText().toString();
        return Integer.parseInt(durationStr);
    }

    /**
     * Rebuilds the plot from the database for the newest practice, for the times when live
     * broadcasts were missed.
     */
    private void resetChartData() {
        // Set graph variables
        Practice practice = db.getNewestPractice();

        if (practice != null) {
            PracticeStarted = practice.getStartTime();
            XAxis xAxis = chart.getXAxis();
            // The stored length is in minutes, so a 5-minute practice sets the axis end to 300
            // seconds.
            xAxis.setAxisMaximum(practice.getLength() * 60);
        }

        // Clearing also drops the (0,0) placeholder; the stored readings take its place from their
        // own first timestamp.
        entries.clear();

        // Add data from db
        List<PracticeData> practiceDataList = db.getAllPracticeDataWithId(db.getNewestPracticeId());

        for (int i = 0; i < practiceDataList.size(); i++) {
            // Same conversion as the receiver, relative to the stored start time; if no practice
            // was found, the previous PracticeStarted is used.
            long millis = practiceDataList.get(i).getTimestamp() - PracticeStarted;
            float sec = millis / (float)1000;
            int yVal = practiceDataList.get(i).getMm();
            entries.add(new Entry(sec, yVal));
        }

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Writes the chart to the gallery as a PNG, then opens the results whether or not the save
     * worked.
     */
    private void saveGraphAsImage() {
        StringBuilder imageNameSb = new StringBuilder();
        imageNameSb.append(Utils.getChartImageName());
        imageNameSb.append(".png");
        // Arguments are file name, folder name, description, format and quality 100; the boolean
        // result decides whether sharing gets an image.
        boolean success = chart.saveToGallery(imageNameSb.toString(), "tordafen", "tordafen graph", Bitmap.CompressFormat.PNG, 100);
        if (success) {
            chartImageName = imageNameSb.toString();
        }
        showFinishedView();
    }

    /**
     * Labels the x-axis, whose values are seconds: values inside the array come from the array,
     * and larger values get a label only on whole minutes.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {

        private String[] values;

        public MyXAxisValueFormatter(String[] values) {
            this.values = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Example with the one-entry array from setupChart: 120 gives "2" followed by the min
            // string, 90 gives an empty label, and 0 gives the array's empty entry.
            if (value > values.length) {
                float mod = value % 60;
                if (mod == 0) {
                    int num = (int) value / 60;
                    StringBuilder retVal = new StringBuilder();
                    retVal.append(num);
                    retVal.append(getContext().getResources().getString(R.string.min));
                    return retVal.toString();
                } else {
                    return "";
                }
            } else {
                return values[(int) value];
            }
        }
    }

    // Public methods

    public void checkReadStoragePermission() {
        // Check if app has permissions to read from storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Runtime checks apply only above API 22; on older devices the storage permission is
            // granted at install, so the practice starts right away.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Explain permission before application requests it
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The rationale dialog's OK button only asks for the permission; the practice
                    // itself starts from onRequestPermissionsResult once it is granted.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.runtime_permission_dialog_title_read_storage_start_practice)
                            .setMessage(R.string.runtime_permission_dialog_message_read_storage_start_practice)
                            .setPositiveButton(getResources().getString(R.string.ok), this::requestReadStoragePermission).show();
                } else {
                    // To ask for a permission, it must be listed in the manifest
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }

            } else {
                // App has permission to access storage
                startPractice();
            }
        } else {
            // App has permission to access storage
            startPractice();
        }
    }

    /**
     * Same flow as checkReadStoragePermission, but a granted permission leads to saveGraphAsImage,
     * and the dialog's OK button asks again through an inline lambda.
     */
    public void checkWriteStoragePermission() {
        // Check if app has permissions to write to storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Explain permission before application requests it
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.runtime_permission_dialog_title_write_storage)
                            .setMessage(R.string.runtime_permission_dialog_message_write_storage)
                            .setPositiveButton(getContext().getResources().getString(R.string.ok), (dialog, which) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)).show();
                } else {
                    // To ask for a permission, it must be listed in the manifest
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }

            } else {
                // App has permission to access storage
                saveGraphAsImage();
            }
        } else {
            // App has permission to access storage
            saveGraphAsImage();
        }
    }

    /**
     * Sets practice_graph_shown before branching, so if a permission request interrupts, a later
     * restore goes to the results layout and not back to the graph.
     */
    @OnClick public void onContinueClicked() {
        // Save practice graph shown state to shared pref
        PreferencesManager.put("practice_graph_shown", true);

        // When the box is unchecked, no image is saved and chartImageName stays null, so sharing
        // sends text only.
        if (graphSaveCheckBox.isChecked()) {
            checkWriteStoragePermission();
        } else {
            showFinishedView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice, container, false);

        // Binding must happen before any bound field is touched; the returned Unbinder is released
        // in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        setTypeFaceForViewGroup(practiceStartLayout);
        textViewDuration.setTypeface(Utils.getContentFont(getContext()));
        setTypeFaceForViewGroup(practiceFinishedLayout);
        setTypeFaceForViewGroup(practiceResultsLeft);
        setTypeFaceForViewGroup(practiceResultsMiddle);
        setTypeFaceForViewGroup(practiceResultsRight);
        buttonStart.setTypeface(Utils.getContentRegularFont(getContext()));
        buttonCancel.setTypeface(Utils.getContentRegularFont(getContext()));
        buttonContinue.setTypeface(Utils.getContentRegularFont(getContext()));
        sharePracticeButton.setTypeface(Utils.getContentRegularFont(getContext()));
        buttonFinish.setTypeface(Utils.getContentRegularFont(getContext()));
        // Finish is wired by hand here rather than by @OnClick, with true so the log is shown
        // afterwards.
        buttonFinish.setOnClickListener(this::onFinishButtonClicked);

        // Must run after binding because it needs the chart; it also creates the entries list that
        // the receivers and startPractice rely on.
        setupChart();

        return view;
    }

    /**
     * Lowers the picker by one minute down to a floor of 1; the decrease control turns red when
     * the value reaches 1, and the increase control's colour is restored.
     */
    @OnClick public void onDecreaseDurationClicked() {
        int duration = getSelectedDuration();

        // At 1 nothing happens; at 2 the colour changes first, then the value becomes 1 and the
        // axis becomes 60 seconds.
        if (duration > 1) {
            if (duration == 2) {
                textViewDecreaseDuration.setTextColor(Color.RED);
            }
            duration--;
            setDuration(duration);
            textViewIncreaseDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinding releases the bound views; updateDuration checks for a null view for this
        // reason.
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Raises the picker by one minute up to MAX_MINUTES; going from 1 restores the decrease
     * colour, going from 59 to 60 turns the increase control red, and at 60 nothing happens.
     */
    @OnClick public void onIncreaseDurationClicked() {
        if (getSelectedDuration() < MAX_MINUTES) {
            if (getSelectedDuration() == 1) {
                textViewDecreaseDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            } else if (getSelectedDuration() == (MAX_MINUTES - 1)) {
                textViewIncreaseDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.bright_red));
            }
            setDuration(getSelectedDuration() + 1);
        }
    }

    /**
     * Called when user click on practice tab - if there was a practice that was was done and the name hasn't been update,
     * this method will save the practice.
     */
    public void onNewPracticeTabClicked() {
        // The three flags are written by this fragment (graph shown, results shown) and by
        // practice code elsewhere; together they mark a practice whose graph was seen but whose
        // results were never confirmed.
        boolean practiceGraphShown = PreferencesManager.getBoolean("practice_graph_shown", false);
        boolean practiceResultsShown = PreferencesManager.getBoolean("practice_results_shown", false);
        boolean practiceFinished = PreferencesManager.getBoolean("practice_has_finished", false);

        // In that state the practice is saved without a name and with false, so the start layout
        // is shown instead of the log.
        if (practiceFinished && practiceGraphShown && !practiceResultsShown) {
            editTextPracticeName.getText().clear();
            // Update DB with empty name
            onPracticeFinishClicked(false);
        }
    }

    @Override
    public void onPause() {
        // Receivers only listen while the fragment is resumed; readings sent in between are
        // reloaded from the database on return.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(countdownBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothDataReceiver);
        super.onPause();
    }

    /**
     * Shows 'start practice' layout if it's hidden and cancel the practice.
     */
    @OnClick public void onPracticeCancelClicked() {
        // The layouts are swapped before the activity cancels, so the start layout is visible
        // whatever the cancel does afterwards.
        practiceGraphLayout.setVisibility(View.GONE);
        practiceStartLayout.setVisibility(View.VISIBLE);


        PracticeActivity activity = ( (PracticeActivity) getActivity());
        activity.cancelPractice();
    }

    /**
     * Update DB with the finished practice details.
     */
    public void onPracticeFinishClicked(boolean showLog) {
        // Names the newest practice, adds a diary entry for practices of at least 5 minutes, and
        // removes its per-reading data, which only served the graph.
        practiceFinishedLayout.setVisibility(View.GONE);
        practiceStartLayout.setVisibility(View.VISIBLE);

        Practice practice = db.getNewestPractice();

        if (practice != null) {
            String practiceName = editTextPracticeName.getText().toString();

            // An empty name is stored as is, while the diary title falls back to "Practice event".
            practice.setName(practiceName);

            // Create a log entry in diary only if practice is long enough
            if (practice.getLength() >= 5) {
                // Calculate end time
                long milli = practice.getLength() * 60 * 1000;
                // End time is start plus length in milliseconds, e.g. a 10-minute practice ends
                // 600,000 ms after its start.
                milli = milli + practice.getStartTime();
                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(milli);
                // Create diary entry
                DiaryEntry entry = new DiaryEntry("", practice.getPracticeId(), "Relax", practiceName.isEmpty() ? "Practice event" : practiceName, "medium", "", practice.getStartTime(), endTime.getTimeInMillis(), false);
                long id = db.insertDiaryEntry(entry);

                if (id < 0) {
                    // non-successful event
                } else if (id == 0) {
                    // unable to save to db
                } else {
                    // successful event
                }
            }

            // Save updated practice name
            db.updatePracticeName(practice);
            // Delete practice data that has been used only to create the graph
            db.deletePracticesEntries(practice.getPracticeId());
        }

        // Once this flag is set, showViewBasedOnPracticeState matches none of its branches and
        // leaves the view alone.
        PreferencesManager.put("practice_results_shown", true);

        // The field is cleared after reading so the next practice starts with an empty name.
        editTextPracticeName.getText().clear();
        ((PracticeActivity) getActivity()).updatePracticeLogAdapter();

        if (showLog) {
            ((PracticeActivity) getActivity()).showPracticeLogView();   // Show the updated log
        } else {
            showStartView();    // Show start practice layout
        }
    }

    /**
     * Start the practice. Check if the user has selected a song to play -
     * if so, check read permissions, if not start the practice (start countdown & show graph view).
     */
    @OnClick public void onPracticeStartClicked() {
        // Only a song position of 2, the playlist case, needs storage access before starting;
        // every other value starts at once.
        boolean userChosePlaylist;
        Integer position = PreferencesManager.get("practice_song_position", 0);

        userChosePlaylist = position == 2;
        if (userChosePlaylist) {
            checkReadStoragePermission();
        } else {
            startPractice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denied in
        // both branches.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveGraphAsImage();
            } else {
                // On a denied write permission the graph layout stays up, so Continue can be
                // tapped again.
                Toast.makeText(getContext(), R.string.runtime_permission_toast_write_storage_denied, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // If user denies the permission
                Toast.makeText(getContext(), R.string.runtime_permission_toast_read_storage__start_practice_denied, Toast.LENGTH_LONG).show();
            } else {
                startPractice();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering with these filters is what makes both receivers run; they are removed again
        // in onPause.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(countdownBroadcastReceiver,
                new IntentFilter(COUNTDOWN_SERVICE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothDataReceiver,
                new IntentFilter(BT_DATA_RECEIVER));

        if (db == null) {
            db = new DatabaseHandler(getContext());
        }
        // true means the activity is coming back, so a practice still running resumes its graph
        // and is not cancelled.
        showViewBasedOnPracticeState(true, getContext());
    }

    @OnClick public void onShareClicked() {
        // Builds the share text from the labels already filled by showFinishedView, so it should
        // only be used while the results layout is showing.
        StringBuilder textSb = new StringBuilder();
        Resources res = getContext().getResources();
        textSb.append(String.format(res.getString(R.string.practice_finished_share_practice_text),
                textViewFinishLevel.getText().toString(), textViewFinishedDuration.getText().toString(), textViewFinishedScore.getText().toString()));

        // The name field is visible only for practices of 5 minutes or more, the same rule that
        // shows an average, so its visibility decides whether the average line is added.
        boolean showAverage = (textInputLayout.getVisibility() == TextInputLayout.VISIBLE);

        if (showAverage) {
            textInputLayout.setVisibility(TextInputLayout.VISIBLE);
            textSb.append("\n");
            textSb.append("Average: ");
            textSb.append(textViewFinishedAverage.getText().toString());
        }

        // chartImageName is null when no image was saved or the save failed.
        Utils.shareTextAndImage(getContext(), "Tordafen Practice", chartImageName, textSb.toString(), "Share practice");
    }

    private void setDuration(int duration) {
        // Minutes to seconds, e.g. 5 gives 300, which also becomes the x-axis maximum.
        practiceDuration = duration * 60;
        textViewSelectedDuration.setText(String.valueOf(duration));
        XAxis xAxis = chart.getXAxis();
        xAxis.setAxisMaximum(practiceDuration);
    }

    /**
     * Set typeface for view group's correlated TextViews.
     * @param viewGroup ViewGroup that the TextViews it contains should use different typeface.
     */
    private void setTypeFaceForViewGroup(ViewGroup viewGroup) {
        // Only direct children are visited; TextViews nested deeper keep their font, which is why
        // onCreateView calls this separately for the results groups.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof TextView) {
                ((TextView) view).setTypeface(Utils.getContentFont(getContext()));
            }
        }
    }

    /**
     * Creates the entries list and the single data set over it, styles the chart, and fixes the
     * axis ranges; it must run before any broadcast or start adds points.
     */
    public void setupChart() {
        entries = new ArrayList<>();
        // A (0,0) placeholder that the first live reading overwrites in the receiver.
        entries.add(new Entry(0, 0));
        LineDataSet dataSet = new LineDataSet(entries, EMPTY);
        dataSet.setDrawCircles(false);
        dataSet.setDrawCircleHole(false);
        dataSet.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        LineData lineData = new LineData(dataSet);
        lineData.setDrawValues(false);
        chart.setData(lineData);
        // The chart is display only: touch, drag and scaling are turned off.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // Customize axes for the graph
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new MyXAxisValueFormatter(new String[] {EMPTY}));
        // Granularity equal to the whole duration and a forced label count of one keep the x-axis
        // labels from crowding.
        xAxis.setGranularity(practiceDuration);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(practiceDuration);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(1, true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0);
        // The y-axis is fixed at 0 to 100 whatever the readings are.
        leftAxis.setAxisMaximum(100);
        leftAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        leftAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        chart.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        Description description = new Description();
        description.setText(EMPTY);
        chart.setDescription(description);
        chart.invalidate();
    }

    public void showFinishedView() {
        practiceStartLayout.setVisibility(View.GONE);
        practiceGraphLayout.setVisibility(View.GONE);
        practiceFinishedLayout.setVisibility(View.VISIBLE);

        // Fills the results from the newest stored practice; if none exists, the layout is shown
        // with whatever text it held before.
        Practice practice = db.getNewestPractice();

        if (practice != null) {
            textViewFinishedDuration.setText(String.valueOf(practice.getLength()));
            // The score is cast to int for display, and the level text is derived from the same
            // score.
            textViewFinishedScore.setText(String.valueOf((int) practice.getScore()));
            textViewFinishLevel.setText(Utils.getMMLevel(practice.getScore()));

            // Practices shorter than 5 minutes get no name field and no average, matching
            // onPracticeFinishClicked, which adds a diary entry only from 5 minutes.
            if (practice.getLength() >= 5) {
                textInputLayout.setVisibility(TextInputLayout.VISIBLE);
                // English locale and one decimal, e.g. 42.34 becomes "42.3".
                textViewFinishedAverage.setText(String.format(Locale.ENGLISH, "%.1f", practice.getAverage()));
                practiceResultsMiddle.setVisibility(View.VISIBLE);
            } else {
                textInputLayout.setVisibility(TextInputLayout.GONE);
                textViewFinishedAverage.setText(EMPTY);
                practiceResultsMiddle.setVisibility(View.GONE);
            }
        }
    }

    public void showGraphFinishedView() {
        // On screen each reading is drawn as it comes; when none came, only the placeholder is left
        // and the points are reloaded from the database. A return to the screen reloads them first.
        if (entries.size() < 2) {
            resetChartData();
        }
        practiceStartLayout.setVisibility(View.GONE);
        practiceGraphLayout.setVisibility(View.VISIBLE);
        graphCompletedViews.setVisibility(View.VISIBLE);
        practiceFinishedLayout.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        buttonCancel.setVisibility(View.INVISIBLE);
        textViewDuration.setText(getContext().getResources().getString(R.string.practice_graph_duration_completed));
    }

    /**
     * Leaves the results layout and the completed views as they are; startGraphView sets those
     * before calling this.
     */
    public void showGraphView() {
        practiceStartLayout.setVisibility(View.GONE);
        practiceGraphLayout.setVisibility(View.VISIBLE);
    }

    public void showStartView() {
        practiceStartLayout.setVisibility(View.VISIBLE);
        practiceGraphLayout.setVisibility(View.GONE);
        practiceFinishedLayout.setVisibility(View.GONE);
        practiceResultsMiddle.setVisibility(View.GONE);
    }

    /**
     * Chooses the layout from the stored preference flags; a practice_id of 0 means no practice,
     * and then nothing changes.
     */
    public void showViewBasedOnPracticeState(boolean activityIsResuming, Context context) {
        if (db == null) {
            db = new DatabaseHandler(context);
        }

        // Hide/show views according to practice state
        Integer practiceId = PreferencesManager.get("practice_id", 0);

        if (practiceId != 0) {
            boolean practiceGraphShown = PreferencesManager.getBoolean("practice_graph_shown", false);
            boolean practiceResultsShown = PreferencesManager.getBoolean("practice_results_shown", false);
            boolean practiceFinished = PreferencesManager.getBoolean("practice_has_finished", false);

            // Finished and graph already seen, but results not confirmed: resume on the results
            // layout.
            if (practiceFinished && practiceGraphShown && !practiceResultsShown) {
                showFinishedView();
            } else if (practiceFinished && !practiceGraphShown && !practiceResultsShown) {
                // Readings saved while the screen was away are not in the graph.
                resetChartData();
                // The reload just before this usually leaves at least two entries, so
                // showGraphFinishedView does not reload a second time.
                showGraphFinishedView();
            } else if (!practiceFinished && !practiceResultsShown) {
                // A running practice is only kept when the activity is resuming; otherwise its log
                // row and readings are deleted and the flags are reset, which works like a cancel.
                if (!activityIsResuming) {
                    // Practice that is still in progress & the activity has been destroyed. Cancel the practice (consider cancelPractice() method).
                    int id = db.getNewestPracticeId();
                    db.deletePracticeLogEntry(id);
                    db.deletePracticesEntries(id);
                    PreferencesManager.onPracticeCanceled();
                    showStartView();
                } else {
                    showGraphView(); // Show graph view
                    resetChartData();
                }
            }
        }
    }

    /**
     * Prepares the live graph: completed views hidden, cancel shown, and the clock for x values
     * reset.
     */
    public void startGraphView() {
        graphCompletedViews.setVisibility(View.INVISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        showGraphView();
        // Live readings are timed from this moment; resetChartData replaces it with the stored
        // start time when the graph is rebuilt.
        PracticeStarted = System.currentTimeMillis();
    }

    /**
     * Resets the per-practice state (placeholder point, first-entry flag, saved image name) before
     * the activity starts anything.
     */
    private void startPractice() {
        entries.clear();
        entries.add(new Entry(0, 0));
        fistEntryReplaced = false;
        chartImageName = null;
        PracticeActivity practiceActivity = ((PracticeActivity) getActivity());
        // The duration goes in seconds, e.g. 300 for a 5-minute pick.
        practiceActivity.checkIfComponentsEnabled(practiceDuration);
    }

    public void updateDuration(long duration) {
        // The view is null once ButterKnife has unbound it, so a late countdown update is dropped.
        if (textViewDuration != null) {
            textViewDuration.setText(Utils.formatDuration(duration));
        }
    }
}
