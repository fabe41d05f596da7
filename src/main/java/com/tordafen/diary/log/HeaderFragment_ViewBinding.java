/*
 * Binds HeaderFragment's headerLayout field to the header root view found in the inflated layout,
 * and clears that field again on unbind; the lookup runs once in the constructor, and unbind works
 * only once per binding.
 */
package com.tordafen.diary.log;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class HeaderFragment_ViewBinding implements Unbinder {
  private HeaderFragment target;

  @UiThread
  public HeaderFragment_ViewBinding(HeaderFragment target, View source) {
    this.target = target;

    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.diary_log_header_root_view, "field 'headerLayout'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HeaderFragment target = this.target;
    // A second unbind throws, because the first one cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLayout = null;
  }
}
