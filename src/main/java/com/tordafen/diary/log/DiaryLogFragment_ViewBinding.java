/*
 * Assigns each @BindView field of DiaryLogFragment by looking up its id in the inflated root, and
 * nulls the same fields in unbind. DiaryLogFragment reaches it through ButterKnife.bind in
 * onCreateView and through unbind in onDestroyView.
 */
package com.tordafen.diary.log;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class DiaryLogFragment_ViewBinding implements Unbinder {
  private DiaryLogFragment target;

  @UiThread
  public DiaryLogFragment_ViewBinding(DiaryLogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has the wrong type, and the
    // error message names the quoted field.
    target.headerViewPager = Utils.findRequiredViewAsType(source, R.id.pager_header, "field 'headerViewPager'", HeaderViewPager.class);
    target.contentViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'contentViewPager'", ViewPager.class);
    target.monthsLayout = Utils.findRequiredViewAsType(source, R.id.diary_log_months, "field 'monthsLayout'", ViewGroup.class);
    target.prevMonthView = Utils.findRequiredViewAsType(source, R.id.previous_month, "field 'prevMonthView'", TextView.class);
    target.currentMonthView = Utils.findRequiredViewAsType(source, R.id.current_month, "field 'currentMonthView'", TextView.class);
    target.nextMonthView = Utils.findRequiredViewAsType(source, R.id.next_month, "field 'nextMonthView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiaryLogFragment target = this.target;
    // A second unbind on the same instance throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so a second call fails at the check above.
    this.target = null;

    target.headerViewPager = null;
    target.contentViewPager = null;
    target.monthsLayout = null;
    target.prevMonthView = null;
    target.currentMonthView = null;
    target.nextMonthView = null;
  }
}
