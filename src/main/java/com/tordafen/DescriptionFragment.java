/*
 * Shows the description layout and passes clicks on its join and no-thanks buttons to the host
 * activity. onAttach keeps the host as the listener, and onViewCreated then wires both buttons to
 * it. Both buttons call the same callback, so the host tells them apart by the view it receives.
 */
package com.tordafen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A simple {@link Fragment} subclass.
 */
public class DescriptionFragment extends Fragment {

    private JoinExperimentFragment.OnButtonClickListener mOnButtonClickListener;

    private void onJoinButtonClicked(View view) {
        mOnButtonClickListener.onButtonClicked(view);
    }

    private void onNoThanksButtonClicked(View view) {
        mOnButtonClickListener.onButtonClicked(view);
    }

    /**
     * Required empty public constructor
     */
    public DescriptionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement JoinExperimentFragment.OnButtonClickListener, not the
            // interface nested in this class, and a host that doesn't fails here before any view
            // exists.
            mOnButtonClickListener = (JoinExperimentFragment.OnButtonClickListener)context;
            // Context context -> Interface
        } catch (ClassCastException e) {
            // The message of the rethrown exception names the host activity's class.
            throw new ClassCastException(((Activity) context).getLocalClassName() + " must implement OnButtonClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    /**
     * Set onClick handlers on the description layout buttons
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getView() returns the view that onCreateView just inflated, the same object as the view
        // parameter.
        Button joinButton = getView().findViewById(R.id.btnJoin);
        Button dismissButton = getView().findViewById(R.id.btnNoThanks2);
        joinButton.setOnClickListener(v -> mOnButtonClickListener.onButtonClicked(v));
        dismissButton.setOnClickListener(v -> mOnButtonClickListener.onButtonClicked(v));
        super.onViewCreated(view, savedInstanceState);
    }

    public interface OnButtonClickListener {
        void onButtonClicked(View caller);
    }
}
