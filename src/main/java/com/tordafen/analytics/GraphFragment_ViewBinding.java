/*
 * Connects GraphFragment's annotated fields to views in an inflated layout and later disconnects
 * them. The constructor looks up each id in the source view and writes the typed view straight
 * into the fragment's public fields, which is why those fields cannot be private. unbind nulls the
 * same fields and drops the target reference, so GraphFragment.onDestroyView can release the
 * views.
 */
package com.tordafen.analytics;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class GraphFragment_ViewBinding implements Unbinder {
  private GraphFragment target;

  @UiThread
  public GraphFragment_ViewBinding(GraphFragment target, View source) {
    this.target = target;

    // Each lookup is required: the quoted string names the field for the error raised when the id
    // is absent or the view has another type.
    target.timeLayout = Utils.findRequiredViewAsType(source, R.id.time_layout_root_view, "field 'timeLayout'", ViewGroup.class);
    target.activitiesLayout = Utils.findRequiredViewAsType(source, R.id.activities_layout_root_view, "field 'activitiesLayout'", ViewGroup.class);
    target.activitiesView = Utils.findRequiredViewAsType(source, R.id.activities_activities_view, "field 'activitiesView'", ActivitiesView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.time_time_view, "field 'timeView'", TimeView.class);
    target.firstDay = Utils.findRequiredViewAsType(source, R.id.time_first_day, "field 'firstDay'", TextView.class);
    target.lastDay = Utils.findRequiredViewAsType(source, R.id.time_last_day, "field 'lastDay'", TextView.class);
    target.activitiesNoDataText = Utils.findRequiredViewAsType(source, R.id.analytics_activities_no_data, "field 'activitiesNoDataText'", TextView.class);
    target.timeNoDataText = Utils.findRequiredViewAsType(source, R.id.analytics_time_no_data, "field 'timeNoDataText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GraphFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timeLayout = null;
    target.activitiesLayout = null;
    target.activitiesView = null;
    target.timeView = null;
    target.firstDay = null;
    target.lastDay = null;
    target.activitiesNoDataText = null;
    target.timeNoDataText = null;
  }
}
