/*
 * Assigns a PracticeLogFragment's header layout, empty-list text view and RecyclerView from a root
 * view on construction and clears them on unbind. No click listeners are bound, so unbind only
 * nulls fields.
 */
package com.tordafen.practice.log;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class PracticeLogFragment_ViewBinding implements Unbinder {
  private PracticeLogFragment target;

  @UiThread
  public PracticeLogFragment_ViewBinding(PracticeLogFragment target, View source) {
    this.target = target;

    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.practice_log_header_layout, "field 'headerLayout'", ViewGroup.class);
    target.noEntriesTextView = Utils.findRequiredViewAsType(source, R.id.practice_log_text_view_no_entries, "field 'noEntriesTextView'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_practice_logs, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PracticeLogFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLayout = null;
    target.noEntriesTextView = null;
    target.recyclerView = null;
  }
}
