package com.tordafen.practice.log;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.practice.models.Practice;

import java.util.List;

/**
 * Log tab of the practice screen: the latest finished practices, newest first, or a note when
 * there are none yet. PracticeActivity calls updateLogLayout after a practice is saved.
 */
public class PracticeLogFragment extends Fragment {

    private PracticeLogAdapter adapter;
    private DatabaseHandler db;
    private Unbinder unbinder;

    @BindView(R.id.practice_log_header_layout) public ViewGroup headerLayout;
    @BindView(R.id.practice_log_text_view_no_entries) public TextView noEntriesTextView;
    @BindView(R.id.rv_practice_logs) public RecyclerView recyclerView;

    public PracticeLogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice_log, container, false);
        // Binding must come before any use of the bound fields.
        unbinder = ButterKnife.bind(this, view);

        // Only direct TextView children of the header get the content font.
        for (int i = 0; i < headerLayout.getChildCount(); i++) {
            View child = headerLayout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(Utils.getContentFont(getContext()));
            }
        }
        noEntriesTextView.setTypeface(Utils.getContentRegularFont(getContext()));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        updateLogLayout();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the bound fields are null, and updateLogLayout does nothing until the view
        // is created again.
        unbinder.unbind();
        adapter = null;
    }

    /**
     * Reloads the log from the database. With no entries, the list and its header are hidden and
     * the no-entries text is shown instead.
     */
    public void updateLogLayout() {
        if (recyclerView == null || getContext() == null) {
            return;
        }
        if (db == null) {
            db = new DatabaseHandler(getContext());
        }

        List<Practice> practiceLogs = db.getPracticeLogData();

        if (adapter == null) {
            adapter = new PracticeLogAdapter(practiceLogs, getContext());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setList(practiceLogs);
        }

        boolean empty = practiceLogs.isEmpty();
        noEntriesTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
        headerLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
