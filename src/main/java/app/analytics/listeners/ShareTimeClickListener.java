/*
 * Shares the time text through the app's share helper, with fixed title strings, whenever the view
 * it listens to is clicked.
 */
package app.analytics.listeners;

import android.view.View;

import com.tordafen.Utils;
import com.tordafen.analytics.AnalyticsActivity;

public final class ShareTimeClickListener implements View.OnClickListener {

    public final AnalyticsActivity activity;
    public final StringBuilder text;

    public ShareTimeClickListener(AnalyticsActivity activity, StringBuilder text) {
        this.activity = activity;
        this.text = text;
    }


    @Override
    public final void onClick(View view) {
        // The builder is read at click time, so text appended to it after construction is
        // included.
        Utils.shareTextAndImage(activity.getApplicationContext(), "Time data", null, text.toString(), "Share Time data");
    }

}
