/*
 * Forwards each click on its view to the practice fragment's finish handler, always with the
 * argument true.
 */
package app.practice.home.listeners;

import android.view.View;

import com.tordafen.practice.home.PracticeFragment;

public final class PracticeFinishClickListener implements View.OnClickListener {
    public final PracticeFragment fragment;

    public PracticeFinishClickListener(PracticeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onPracticeFinishClicked(true);
    }
}
