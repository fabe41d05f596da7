/*
 * Shows a button that takes the user out of the experiment. A click starts StopParticipationTask,
 * finishes the host activity and opens the dashboard without waiting for the task. The task clears
 * joined_experiment in the cloud preferences, cancels the app's notifications, then sends the same
 * change to the server through the NetworkManager made in onViewCreated. mStopTask stays set until
 * the task ends, which blocks a second start.
 */
package com.tordafen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class StopParticipationFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private StopParticipationTask mStopTask;
    private NetworkManager mNetworkManager;

    // View mapping
    private Button btnStopParticipation;

    public StopParticipationFragment() {
    }

    /**
     * The arguments stored here are read back in onCreate into mParam1 and mParam2.
     */
    public static StopParticipationFragment newInstance(String param1, String param2) {
        StopParticipationFragment fragment = new StopParticipationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void onStopParticipationClick(View view) {
        if (mStopTask == null) {
            mStopTask = new StopParticipationTask();
            mStopTask.execute();
            getActivity().finish();
            startActivity(new Intent(getActivity(), DashboardActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stop_participation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Made here, before any click is possible, because the task uses it from its background
        // thread.
        mNetworkManager = new NetworkManager(getActivity().getApplicationContext());

        btnStopParticipation = view.findViewById(R.id.btnStopParticipation);
        btnStopParticipation.setOnClickListener(v -> {
            if (mStopTask == null) {
                mStopTask = new StopParticipationTask();
                mStopTask.execute();
                // The activity finishes right after the task starts; the task keeps the
                // application context, not the activity.
                getActivity().finish();
                startActivity(new Intent(getActivity(), DashboardActivity.class));
            }
        });

    }

    /**
     * Non-static inner class, so it uses the fragment's mNetworkManager. The application context
     * is taken when the task is made: by the time it runs, the finished activity may be gone.
     */
    public class StopParticipationTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context = getActivity().getApplicationContext();

        @Override
        public void onCancelled() {
            mStopTask = null;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            SharedPreferences settings = context.getSharedPreferences(
                    context.getString(R.string.title_shared_pref_file_name_cloud),
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = settings.edit();
            // The local flag is cleared before the request, so it reads 0 even if the server call
            // below fails.
            edit.putInt("joined_experiment", 0);
            // apply writes to disk asynchronously, but readers of these preferences see the new
            // value at once.
            edit.apply();

            Utils.cancelMoodringNotifications(context);

            // Falls back to -1 when no user id is stored, which gives the path /api/users/-1.
            int userId = settings.getInt("user_id", -1);

            try {
                // Any exception from the request is printed and makes the result false.
                mNetworkManager.request("PUT", "/api/users/" + userId, "{\"joined_experiment\":0}");
            } catch (Exception e) {
                System.out.println("Error while submitting joined_experiment to the API: " + e.toString());
                // The result value is not read. onPostExecute only releases mStopTask.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the main thread after the task ends and frees the guard; onCancelled does
            // the same when the task is cancelled.
            mStopTask = null;
        }
    }
}
