/*
 * Shows one analytics graph for a month: either the activities chart or the daily time chart,
 * chosen by an int type passed to newInstance along with a start timestamp. onCreate restores both
 * from the arguments bundle. onCreateView binds the views, reveals the matching layout and loads
 * data at once through showSelectedMonthData. Each load queries DatabaseHandler, clears the chosen
 * view, toggles a no-data label, refills the view item by item and asks it to redraw. Binding must
 * happen before any setter touches the views, and onDestroyView releases the bindings.
 */
package com.tordafen.analytics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GraphFragment extends Fragment {
    private static final String TAG = GraphFragment.class.getSimpleName();
    private static final String GRAPH_TYPE = "graphType";
    private static final String START_DATE = "startDate";

    @BindView(R.id.time_layout_root_view)
    public ViewGroup timeLayout;
    @BindView(R.id.activities_layout_root_view)
    public ViewGroup activitiesLayout;
    @BindView(R.id.activities_activities_view)
    public ActivitiesView activitiesView;
    @BindView(R.id.time_time_view)
    public TimeView timeView;
    @BindView(R.id.time_first_day)
    public TextView firstDay;
    @BindView(R.id.time_last_day)
    public TextView lastDay;
    @BindView(R.id.analytics_activities_no_data)
    public TextView activitiesNoDataText;
    @BindView(R.id.analytics_time_no_data)
    public TextView timeNoDataText;

    // 0 shows the activities graph, anything else the time graph
    private int type;
    private Unbinder unbinder;
    private long startDate;

    private DatabaseHandler db;
    /**
     * Result of the last setActivitiesData call; null until the activities graph has loaded, and
     * returned by getActivitiesData.
     */
    private List<ActivitiesData> activitiesData;
    /**
     * Day-of-month to value map from the last setTimeData call; null until then.
     */
    private HashMap<Integer, Integer> timeData;

    /**
     * Creates the handler on first use so setTimeData works even while db is unset; later calls
     * reuse the same instance.
     */
    private DatabaseHandler getDb() {
        if (db == null) {
            db = new DatabaseHandler(getContext());
        }

        return db;
    }

    /**
     * The arguments go into the fragment's Bundle rather than fields so the system can restore
     * them when it recreates the fragment; onCreate reads them back.
     */
    public static GraphFragment newInstance(int graphType, long date) {
        GraphFragment f = new GraphFragment();

        Bundle args = new Bundle();
        args.putInt(GRAPH_TYPE, graphType);
        args.putLong(START_DATE, date);
        f.setArguments(args);

        return f;
    }

    @SuppressWarnings("unused")
    private List<ActivitiesData> testActivitiesData() {
        int weightSum = 0;
        String[] mockTitles = {"sport", "work", "family", "relax", "tv/web", "art", "dining", "travel", "sleep", "other"};
        List<ActivitiesData> results = new ArrayList<>();

        for (String title : mockTitles) {
            int mood = randInt(0, 100);
            int averageMM = randInt(0, 100);
            int weight = randInt(1, 8);
            ActivitiesData activitiesData = new ActivitiesData(title, mood, averageMM, weight);
            results.add(activitiesData);
            weightSum += weight;
        }

        for (ActivitiesData activitiesData : results) {
            activitiesData.setSize(activitiesData.getSize() / weightSum);
        }

        return results;
    }

    @SuppressWarnings("unused")
    private HashMap<Integer, Integer> testTimeData(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        HashMap<Integer, Integer> result = new HashMap<>();

        for (int i = 1; i <= daysInMonth; i++) {
            int day = i;
            int mm = randInt(0, 100);
            result.put(day, mm);
        }

        return result;
    }

    public List<ActivitiesData> getActivitiesData() {
        return activitiesData;
    }

    public HashMap<Integer, Integer> getTimeData() {
        return timeData;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, type stays 0 (activities) and startDate stays 0.
        if (bundle != null) {
            type = bundle.getInt(GRAPH_TYPE);
            startDate = bundle.getLong(START_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analytics_graph, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Assigns a fresh handler each time the view is created; setActivitiesData relies on this
        // because it reads db directly.
        db = new DatabaseHandler(getContext());

        // Only the chosen layout is made visible; the other keeps the visibility set in the layout
        // file.
        if (type == 0) {
            activitiesLayout.setVisibility(View.VISIBLE);
        } else {
            timeLayout.setVisibility(View.VISIBLE);
        }

        Typeface font = Utils.getContentRegularFont(getContext());
        firstDay.setTypeface(font);
        lastDay.setTypeface(font);
        timeNoDataText.setTypeface(font);
        activitiesNoDataText.setTypeface(font);

        // Loads data only after binding, because the setters write to bound views.
        showSelectedMonthData(startDate);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the bound view fields, so setters must not run again until onCreateView has
        // rebound them.
        unbinder.unbind();

        super.onDestroyView();
    }

    /**
     * The range is inclusive: nextInt(max - min + 1) yields 0..max-min and min is then added, so
     * randInt(1, 8) returns 1 to 8.
     */
    public int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * The view writes its bitmap first, and the share call then finds the saved file by name;
     * TimeView saves under "TimeGraph.png", the same name passed here.
     */
    public void saveGraphToDeviceAndShare() {
        String whatToShare;
        String fileName;
        String text;
        String chooserText;

        if (type == 0) {
            activitiesView.saveGraphToDevice();
            whatToShare = "Activities Graph";
            fileName = "ActivitiesGraph.png";
            text = "My Tordafen Activities graph";
            chooserText = "Share Activities graph";
        } else {
            timeView.saveGraphToDevice();
            whatToShare = "Time Graph";
            fileName = "TimeGraph.png";
            text = "My Tordafen Time graph";
            chooserText = "Share Time graph";
        }

        Utils.shareTextAndImage(getContext(), whatToShare, fileName, text, chooserText);
    }


    /**
     * Must run after onCreateView, since it uses db as assigned there and the bound views. The
     * view is cleared before refilling so repeated calls for other months do not stack items.
     */
    public void setActivitiesData(long date) {
        activitiesData = db.getActivitiesGraphData(date);

        activitiesView.clear();

        if (activitiesData.isEmpty()) {
            activitiesNoDataText.setVisibility(View.VISIBLE);
        } else {
            activitiesNoDataText.setVisibility(View.GONE);
        }

        for (ActivitiesData item : activitiesData) {
            // Each category is mapped to a drawable resource id that the view draws with its item.
            activitiesView.addItem(item.getMood(), item.getAverageMM(), item.getSize(),
                    Utils.getDiaryCategoryResource(item.getCategory()));
        }

        activitiesView.invalidate();
    }

    public void setShowGrid(boolean showGrid) {
        activitiesView.setShowGrid(showGrid);
        // The grid setting changes only appearance, so a redraw without new data is enough.
        activitiesView.invalidate();
    }

    public void setTimeData(long date) {
        timeData = getDb().getTimeGraphData(date);

        timeView.clear();

        if (timeData.isEmpty()) {
            timeNoDataText.setVisibility(View.VISIBLE);
        } else {
            timeNoDataText.setVisibility(View.GONE);
        }

        lastDay.setText(TimeUtils.getLastDaySuffixString(date));

        // Days are read by key from 1 up to the map's size, so the map is expected to hold every
        // day key from 1 upward without gaps; each becomes one column, in day order.
        for (int i = 1; i <= timeData.size(); i++) {
            timeView.addItem(i, timeData.get(i));
        }

        // TimeView computes its column width in onMeasure from the item count, so a new layout
        // pass is needed when the number of days changes; invalidate alone would redraw with the
        // old width.
        timeView.requestLayout();
        timeView.invalidate();
    }

    /**
     * Entry point for loading a month; it dispatches on type, so the same call refreshes whichever
     * graph this fragment shows.
     */
    public void showSelectedMonthData(long date) {
        if (type == 0) {
            setActivitiesData(date);
        } else {
            setTimeData(date);
        }
    }
}
