/*
 * Shows the thank-you layout and forwards clicks on its check-out button to the host activity.
 * onAttach casts the host to JoinExperimentFragment.OnButtonClickListener, not to the interface
 * declared in this class, and onViewCreated wires the button to that listener.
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

public class ThankYouFragment extends Fragment {
    private JoinExperimentFragment.OnButtonClickListener mOnButtonClickListener;


    private void onCheckOutClick(View view) {
        mOnButtonClickListener.onButtonClicked(view);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnButtonClickListener = (JoinExperimentFragment.OnButtonClickListener) context ;
        } catch (ClassCastException e) {
            // A host that does not implement the listener fails at attach time, with a message
            // naming its class.
            throw new ClassCastException(((Activity) context).getLocalClassName() + " must implement OnButtonClickListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thank_you, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Button btnCheckOut = getView().findViewById(R.id.btnCheckOut);
        // The listener receives the clicked button view itself.
        btnCheckOut.setOnClickListener(buttonView -> mOnButtonClickListener.onButtonClicked(buttonView));

        super.onViewCreated(view, savedInstanceState);
    }

    public interface OnButtonClickListener {
        void onButtonClicked(View view);
    }
}
