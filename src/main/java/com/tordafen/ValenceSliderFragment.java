/*
 * Shows a single three-hour segment's rating as a seven-step slider with a text tooltip, and
 * writes a changed rating to the local database. The entry arrives as a serialized argument; a
 * value of 0 means no answer and values 1 to 7 map to slider progress 0 to 6. The slider is
 * enabled only when the segment falls within a window ending at the start of the current
 * three-hour block. After layout a global-layout listener is registered on the seek bar, and
 * updateSeekBarTooltip positions the tooltip from measured widths.
 */
package com.tordafen;

import app.ble.SeekBarInitializer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordafen.model.FeedbackEntry;

import java.util.Date;

public class ValenceSliderFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public TextView tvSliderTime;
    public TextView tvTooltip;


    public View tooltipView;
    public SeekBar seekBar;
    /**
     * Makes initSeekBarValue apply only once, even if it is called again.
     */
    public boolean initialized = false;
    /**
     * Labels indexed by segment 0 to 7.
     */
    private String[] daySectorsArr = new String[]{"06-09", "09-12", "12-15", "15-18", "18-21", "21-24", "24-03", "03-06"};


    private DatabaseHandler db;

    public FeedbackEntry feedbackEntry;

     /**
      * With no answer the tooltip reads "No answer" but is placed using progress 3, the neutral
      * step; otherwise the progress is set to value-1, so a stored 5 shows progress 4, "Quite
      * pleasant".
      */
     private void initSeekBarValue() {
        if(!initialized) {
            if(feedbackEntry.value == 0){
                updateSeekBarTooltip(3, true);
            } else {
                updateSeekBarTooltip(feedbackEntry.value - 1, false);
                seekBar.setProgress(feedbackEntry.value-1);
            }
            initialized = true;
        }

    }
    public ValenceSliderFragment() {
        // Required empty public constructor
    }

    /**
     * Its parameters are stored in mParam1 and mParam2, but onViewCreated expects a
     * "feedback_entry" argument, which it does not set.
     */
    public static ValenceSliderFragment newInstance(String param1, String param2) {
        ValenceSliderFragment fragment = new ValenceSliderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        if(db == null) {
            db = new DatabaseHandler(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_valence_slider, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(db == null) {
            db = new DatabaseHandler(getContext());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the arguments hold a FeedbackEntry, as populateScrollView supplies.
        feedbackEntry = (FeedbackEntry) getArguments().getSerializable("feedback_entry");


        seekBar =  view.findViewById(R.id.seekBar);
        tvTooltip = view.findViewById(R.id.tvTooltip);
        tooltipView = view.findViewById(R.id.tooltipView);


        tvSliderTime = view.findViewById(R.id.tvSliderTime);
        tvSliderTime.setText(daySectorsArr[feedbackEntry.segment]);


        // Disabled by default and enabled only if the segment passes the time check below.
        seekBar.setEnabled(false);

        // Segment start in epoch seconds: day start plus three hours per segment plus nine hours,
        // so segment 2 starts 15 hours after the day start.
        long currentSegmentStartTime = feedbackEntry.day + (feedbackEntry.segment * 3*60*60) + 9*60*60L;
        long currentTime = new Date().getTime()/1000l;
        long currentDayStarTime = (Utils.getStartOfDay(new Date())).getTime()/1000l;
        // Index of the current three-hour block today; at 14:30 it is floor(14.5 / 3) = 4.
        int currentSegment = (int) Math.floor(((currentTime - currentDayStarTime)/3600.0)/3);
        // Despite its name, this is the start of the current block: at 14:30 it is day start plus
        // 12 hours.
        long currentTimeSegmentEndTime = (currentSegment*3*60*60) + currentDayStarTime;
        // The window runs from nine hours before that time up to it; at 14:30 on the same day,
        // segments 0 and 1 (starting at 9h and 12h) are enabled and segment 2 (15h) is not.
        if(currentSegmentStartTime >= currentTimeSegmentEndTime - 9*60*60 && currentSegmentStartTime <= currentTimeSegmentEndTime){

            seekBar.setEnabled(true);
        } else {
            tvSliderTime.setTextColor(getResources().getColor(R.color.mm_disabled_green));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarTooltip(progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                updateSeekBarTooltip(seekBar.getProgress(),false);

                // Converts progress 0 to 6 back to the stored value 1 to 7.
                int progressInt = seekBar.getProgress()+1;

                // Only a real change is written, so lifting the thumb without moving it does not
                // touch the database.
                if(progressInt != feedbackEntry.value) {

                    feedbackEntry.time = new Date().getTime() / 1000;
                    feedbackEntry.value = progressInt;
                    // Marks the entry as not yet synced, which covers both the insert and the
                    // update path.
                    feedbackEntry.synced = 0;
                    if (feedbackEntry.id < 0) { // no entry in database
                        // Gives the entry its new id before insertion, and keeps it on the object
                        // so later moves take the update path.
                        feedbackEntry.id = db.getNewFeedbackId();
                        db.addFeedbackLogEnty(feedbackEntry);
                    } else {
                        db.updateFeedbackLogEntryValue(feedbackEntry.id, feedbackEntry.value, (int)feedbackEntry.time);
                    }
                }
            }
        });
        ViewTreeObserver vto = seekBar.getViewTreeObserver();
        // Registered after the views are bound, because the tooltip placement reads widths that
        // are still zero before layout.
        vto.addOnGlobalLayoutListener(new SeekBarInitializer(this));
    }

    public void updateSeekBarTooltip(int progress, boolean disabledProgress) {
        if(disabledProgress) {
            tvTooltip.setText("No answer");
        } else {

            // Shifted to match the stored 1-to-7 scale; any other value falls back to "Neutral".
            switch (progress + 1) {
                case 1:
                    tvTooltip.setText("Very unpleasant");
                    break;
                case 2:
                    tvTooltip.setText("Unpleasant");
                    break;
                case 3:
                    tvTooltip.setText("Quite unpleasant");
                    break;
                case 4:
                    tvTooltip.setText("Neutral");
                    break;
                case 5:
                    tvTooltip.setText("Quite pleasant");
                    break;
                case 6:
                    tvTooltip.setText("Pleasant");
                    break;
                case 7:
                    tvTooltip.setText("Very  pleasant");
                    break;
                default:
                    tvTooltip.setText("Neutral");
                    break;
            }
        }
        // place the tooltip centred above the seek bar thumb
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Integer math: with a 600 px track, max 6 and progress 3, the thumb sits 300 px past the
        // left padding.
        int thumbPos = seekBar.getPaddingLeft() + width * seekBar.getProgress() / seekBar.getMax();
        // Half the tooltip's content width, subtracted so that the tooltip is centred over the
        // thumb rather than starting at it.
        int tvTooltipWidth = (tooltipView.getWidth() - tooltipView.getPaddingLeft() - tooltipView.getPaddingRight()) / 2;
        tooltipView.setX(seekBar.getX() + thumbPos - tvTooltipWidth + seekBar.getThumbOffset()/2);
    }
}
