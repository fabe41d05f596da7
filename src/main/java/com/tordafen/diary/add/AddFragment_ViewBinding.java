/*
 * Binds the views of an inflated add-entry layout to the matching fields of an AddFragment and
 * routes clicks on the starts and ends rows to its handler methods. The constructor looks up each
 * view by id under the source view and stores it on the target; ButterKnife's lookup throws if a
 * required view is missing or has the wrong type. The two clickable rows are also kept in this
 * object, so unbind can detach their listeners after the target fields have been cleared. unbind
 * may run only once; afterwards every bound field on the fragment is null.
 */
package com.tordafen.diary.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordafen.R;

public class AddFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; unbind sets it to null, which marks the bindings as
   * cleared.
   */
  private AddFragment target;

  /**
   * Kept here, not read back from the target, because unbind nulls the target fields before it
   * detaches this view's listener.
   */
  private View startsLayoutView;

  private View endsLayoutView;

  @UiThread
  public AddFragment_ViewBinding(final AddFragment target, View source) {
    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.diary_add_root_view, "field 'rootLayout'", ViewGroup.class);
    target.titleEditText = Utils.findRequiredViewAsType(source, R.id.diary_add_title, "field 'titleEditText'", EditText.class);
    target.allDaySwitch = Utils.findRequiredViewAsType(source, R.id.diary_add_all_day, "field 'allDaySwitch'", SwitchCompat.class);
    // Looked up as a plain View first, since the same view is both cast into a field and given the
    // click listener.
    view = Utils.findRequiredView(source, R.id.diary_add_starts_layout, "field 'startsLayout' and method 'onStartsClicked'");
    target.startsLayout = Utils.castView(view, R.id.diary_add_starts_layout, "field 'startsLayout'", ViewGroup.class);
    startsLayoutView = view;
    // ButterKnife's debouncing listener drops repeated clicks that arrive before the next
    // main-loop pass, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStartsClicked();
      }
    });
    target.startsText = Utils.findRequiredViewAsType(source, R.id.diary_add_starts_text, "field 'startsText'", TextView.class);
    target.startDateText = Utils.findRequiredViewAsType(source, R.id.diary_add_starts_date, "field 'startDateText'", TextView.class);
    target.startTimeText = Utils.findRequiredViewAsType(source, R.id.diary_add_starts_time, "field 'startTimeText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.diary_add_ends_layout, "field 'endsLayout' and method 'onEndsClicked'");
    target.endsLayout = Utils.castView(view, R.id.diary_add_ends_layout, "field 'endsLayout'", ViewGroup.class);
    endsLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onEndsClicked();
      }
    });
    target.endsText = Utils.findRequiredViewAsType(source, R.id.diary_add_ends_text, "field 'endsText'", TextView.class);
    target.endDateText = Utils.findRequiredViewAsType(source, R.id.diary_add_ends_date, "field 'endDateText'", TextView.class);
    target.endTimeText = Utils.findRequiredViewAsType(source, R.id.diary_add_ends_time, "field 'endTimeText'", TextView.class);
    target.categoryLayout = Utils.findRequiredViewAsType(source, R.id.diary_categories_layout, "field 'categoryLayout'", ViewGroup.class);
    target.notesEditText = Utils.findRequiredViewAsType(source, R.id.diary_add_notes, "field 'notesEditText'", EditText.class);
    target.moodLayout = Utils.findRequiredViewAsType(source, R.id.diary_add_mood_layout, "field 'moodLayout'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddFragment target = this.target;
    // A second unbind throws instead of doing nothing, so callers must unbind exactly once per
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.titleEditText = null;
    target.allDaySwitch = null;
    target.startsLayout = null;
    target.startsText = null;
    target.startDateText = null;
    target.startTimeText = null;
    target.endsLayout = null;
    target.endsText = null;
    target.endDateText = null;
    target.endTimeText = null;
    target.categoryLayout = null;
    target.notesEditText = null;
    target.moodLayout = null;

    // The anonymous listeners capture the fragment, so removing them stops these views from
    // keeping it reachable.
    startsLayoutView.setOnClickListener(null);
    startsLayoutView = null;
    endsLayoutView.setOnClickListener(null);
    endsLayoutView = null;
  }
}
