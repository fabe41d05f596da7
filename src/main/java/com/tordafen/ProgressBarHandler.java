/*
 * Adds a spinner layer over the activity's content view once, in the constructor. After that, show
 * and hide only switch the spinner's visibility. Nothing in this code removes the holder layer
 * again.
 */
package com.tordafen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * An indeterminate progress bar centred over the activity's content. It starts hidden.
 */
public class ProgressBarHandler {
    private ProgressBar mProgressBar;

    public ProgressBarHandler(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);

        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setIndeterminate(true);

        // The full-size holder is not clickable, so touches still reach the views underneath.
        RelativeLayout holder = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.addView(mProgressBar, params);

        // The holder is added last, so it is drawn above the views already in the content frame
        // and the spinner sits on top.
        content.addView(holder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        hide();
    }

    public void show() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the bar measured in its place, so showing it again does
        // not move anything.
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
