/*
 * Binds and unbinds MonthsFragment's single title field: the constructor looks up the required
 * text view by id and stores it in the fragment, and unbind clears it.
 */
package com.tordafen.analytics;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class MonthsFragment_ViewBinding implements Unbinder {
  private MonthsFragment target;

  @UiThread
  public MonthsFragment_ViewBinding(MonthsFragment target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.time_header_title, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MonthsFragment target = this.target;
    // Throws on a second unbind, because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
