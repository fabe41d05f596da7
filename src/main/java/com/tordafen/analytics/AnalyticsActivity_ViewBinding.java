/*
 * Connects AnalyticsActivity's bound view fields to views found in a source view and routes clicks
 * on the share text to onShareClick; unbind reverses this by clearing each bound field and the
 * click listener. Construction must come after the layout is set, since every lookup is required
 * and fails if the view is missing or has another type.
 */
package com.tordafen.analytics;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordafen.R;

/**
 * Holds the target so unbind can clear its fields, and to detect a second unbind.
 */
public class AnalyticsActivity_ViewBinding implements Unbinder {
    private AnalyticsActivity target;

    /**
     * Kept so unbind can remove the click listener from the share view.
     */
    private View view2131296314;

    @UiThread
    public AnalyticsActivity_ViewBinding(AnalyticsActivity target) {
        // Uses the window's decor view as the root for every lookup.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AnalyticsActivity_ViewBinding(final AnalyticsActivity target, View source) {
        this.target = target;

        View view;
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBarAnalytics, "field 'progressBar'", ProgressBar.class);
        target.monthsViewPager = Utils.findRequiredViewAsType(source, R.id.months_view_pager, "field 'monthsViewPager'", MonthsViewPager.class);
        target.graphViewPager = Utils.findRequiredViewAsType(source, R.id.graph_view_pager, "field 'graphViewPager'", ViewPager.class);
        target.averageMMTitle = Utils.findRequiredViewAsType(source, R.id.analytics_average_mm_title, "field 'averageMMTitle'", TextView.class);
        target.averageMM = Utils.findRequiredViewAsType(source, R.id.analytics_average_mm, "field 'averageMM'", TextView.class);
        target.averageMeasuredTitle = Utils.findRequiredViewAsType(source, R.id.analytics_average_measured_title, "field 'averageMeasuredTitle'", TextView.class);
        target.averageMeasured = Utils.findRequiredViewAsType(source, R.id.analytics_average_measured, "field 'averageMeasured'", TextView.class);
        // The share view is looked up once and serves both the shareText field and the click
        // handler.
        view = Utils.findRequiredView(source, R.id.analytics_share_graph, "field 'shareText' and method 'onShareClick'");
        target.shareText = Utils.castView(view, R.id.analytics_share_graph, "field 'shareText'", TextView.class);
        view2131296314 = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not start the
        // permission check twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
							@Override
							public void doClick(View source) {
								target.onShareClick();
							}
				});
    }

    @Override
    @CallSuper
    public void unbind() {
        AnalyticsActivity target = this.target;
        // The target is cleared first, so a second unbind finds null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.monthsViewPager = null;
        target.graphViewPager = null;
        target.averageMMTitle = null;
        target.averageMM = null;
        target.averageMeasuredTitle = null;
        target.averageMeasured = null;
        target.shareText = null;

        view2131296314.setOnClickListener(null);
        view2131296314 = null;
    }
}
