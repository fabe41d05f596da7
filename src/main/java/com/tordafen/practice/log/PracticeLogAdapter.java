/*
 * Shows a list of Practice records in a RecyclerView, one row per record with its start time,
 * name, length in minutes and score. onCreateViewHolder inflates the row layout, and ViewHolder
 * caches that row's four TextViews. onBindViewHolder then fills them from the record at the given
 * position. setList swaps in a new list and redraws every row.
 */
package com.tordafen.practice.log;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.practice.models.Practice;

import java.util.List;

public class PracticeLogAdapter extends RecyclerView.Adapter<PracticeLogAdapter.ViewHolder> {

    /**
     * Must not be null, because getItemCount and onBindViewHolder read it directly.
     */
    private List<Practice> practiceLogs;
    private Context context;

    public PracticeLogAdapter(List<Practice> practiceLogs, Context context) {
        this.practiceLogs = practiceLogs;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return practiceLogs.size();
    }

    /**
     * Keeps the caller's list reference without copying it; notifyDataSetChanged redraws all rows
     * because no diff is computed.
     */
    public void setList(List<Practice> practiceLogs){
      this.practiceLogs = practiceLogs;
      notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Practice practice = practiceLogs.get(position);
        long time = practice.getStartTime();

        holder.time.setTypeface(Utils.getContentFont(holder.time.getContext()));
        holder.time.setText(Utils.formatDateNoSeconds(time));

        holder.name.setTypeface(Utils.getContentFont(holder.time.getContext()));

        // A null or empty name clears the text explicitly, so a recycled row does not keep the
        // previous record's name.
        if (practice.getName() != null && !practice.getName().isEmpty()) {
            holder.name.setText(practice.getName());
        } else {
            holder.name.setText("");
        }

        // Joins the length and the string resource with nothing between them, so a length of 10
        // shows as 10 followed directly by that text.
        String length = practice.getLength() + context.getResources().getString(R.string.min);
        holder.length.setTypeface(Utils.getContentFont(holder.time.getContext()));
        holder.length.setText(length);

        holder.score.setTypeface(Utils.getContentFont(holder.time.getContext()));
        // The int cast drops any fraction, so a score of 87.9 would show as 87, and the
        // empty-string prefix turns it into text.
        holder.score.setText("" + (int) practice.getScore());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater
                        .from(context)
                        .inflate(R.layout.rv_practice_log_row, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView time, name, length, score;

        public ViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.practice_log_rv_time);
            name = v.findViewById(R.id.practice_log_rv_name);
            length = v.findViewById(R.id.practice_log_rv_length);
            score = v.findViewById(R.id.practice_log_rv_score);
        }
    }
}
