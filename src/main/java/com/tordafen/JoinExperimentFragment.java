/*
 * Shows the first page of the join flow and hands Learn More and No Thanks clicks to the host
 * activity through OnButtonClickListener, where the view id decides what happens. onAttach checks
 * that the host implements the interface, so a click has a listener to receive it.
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

public class JoinExperimentFragment extends Fragment {

    private OnButtonClickListener mOnButtonClickListener;

    /**
     * Hosts implement this; the clicked view is passed so the host can tell buttons apart by id.
     */
    public interface OnButtonClickListener{
        void onButtonClicked(View view);
    }

    public JoinExperimentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A host that does not implement the interface fails here, with a message naming its
        // class, rather than at the first click.
        try{
            mOnButtonClickListener = (OnButtonClickListener) context;
        } catch(ClassCastException e){
            throw new ClassCastException(
                    ((Activity)context).getLocalClassName()
                    + " must implement OnButtonClickListener"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_join_experiment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // getView() returns the view from onCreateView here; both ids must exist in that layout or
        // the setOnClickListener calls throw NullPointerException.
        Button btnLearnMore = getView().findViewById(R.id.btnLearnMore);
        Button btnNoThanks = getView().findViewById(R.id.btnNoThanks1);

        btnLearnMore.setOnClickListener((View clickedView) -> {
            forwardClick(clickedView);
        });

        btnNoThanks.setOnClickListener((View clickedView) -> {
            forwardSecondaryClick(clickedView);
        });

        super.onViewCreated(rootView, savedInstanceState);
    }

    private void forwardClick(View clickedView){
        mOnButtonClickListener.onButtonClicked(clickedView);
    }

    /**
     * Forwards the same way as forwardClick; the host tells the two buttons apart by the view's
     * id.
     */
    private void forwardSecondaryClick(View clickedView){
        mOnButtonClickListener.onButtonClicked(clickedView);
    }
}
