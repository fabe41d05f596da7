/*
 * Connects a PracticeFragment's view fields to the views inside a root view and routes six click
 * events to the fragment's handler methods. The constructor looks up each view by id and casts it
 * to the field's type. It stores each view that gets a click listener in a private field, so
 * unbind can detach that listener later. unbind then clears every field and listener in one pass
 * and marks the binding as cleared, so the constructor must run first and unbind may run only
 * once.
 */
package com.tordafen.practice.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.tordafen.R;

public class PracticeFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value means the binding has already been
   * cleared.
   */
  private PracticeFragment target;

  /**
   * This and the next five View fields keep the views that have click listeners, so unbind can
   * remove those listeners without searching the layout again.
   */
  private View view2131296791;

  private View view2131296792;

  private View view2131296591;

  private View view2131296611;

  private View view2131296590;

  private View view2131296608;

  /**
   * Every field is filled at once, so source must be the inflated layout that holds all the ids
   * used below; the required lookups fail when one is absent, and the description string names the
   * field in that error.
   */
  @UiThread
  public PracticeFragment_ViewBinding(final PracticeFragment target, View source) {
    this.target = target;

    // Scratch variable reused for each view that needs both a field and a listener: it is found
    // untyped, cast for the field, kept for unbind, then given its listener.
    View view;
    target.practiceStartLayout = Utils.findRequiredViewAsType(source, R.id.practice_start_layout, "field 'practiceStartLayout'", ViewGroup.class);
    target.practiceGraphLayout = Utils.findRequiredViewAsType(source, R.id.practice_graph_layout, "field 'practiceGraphLayout'", ViewGroup.class);
    target.practiceFinishedLayout = Utils.findRequiredViewAsType(source, R.id.practice_finished_layout, "field 'practiceFinishedLayout'", ViewGroup.class);
    target.chart = Utils.findRequiredViewAsType(source, R.id.practice_graph_chart, "field 'chart'", LineChart.class);
    // The description names both the field and the handler method, so a failed lookup points to
    // both uses of this view.
    view = Utils.findRequiredView(source, R.id.tv_decrease_duration, "field 'textViewDecreaseDuration' and method 'onDecreaseDurationClicked'");
    target.textViewDecreaseDuration = Utils.castView(view, R.id.tv_decrease_duration, "field 'textViewDecreaseDuration'", TextView.class);
    view2131296791 = view;
    // The debouncing listener filters rapid repeated clicks before doClick runs, so one tap cannot
    // start the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Calls through the captured final constructor parameter rather than the field; unbind
        // removes this listener, so it cannot fire after the binding is cleared.
        target.onDecreaseDurationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_increase_duration, "field 'textViewIncreaseDuration' and method 'onIncreaseDurationClicked'");
    target.textViewIncreaseDuration = Utils.castView(view, R.id.tv_increase_duration, "field 'textViewIncreaseDuration'", TextView.class);
    view2131296792 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseDurationClicked();
      }
    });
    target.connectionTextView = Utils.findRequiredViewAsType(source, R.id.practice_start_connection_text_view, "field 'connectionTextView'", TextView.class);
    target.textViewSelectedDuration = Utils.findRequiredViewAsType(source, R.id.practice_text_view_selected_duration, "field 'textViewSelectedDuration'", TextView.class);
    // Start, continue and cancel each follow the same find, cast, keep and listen sequence as the
    // duration controls above.
    view = Utils.findRequiredView(source, R.id.practice_button_start, "field 'buttonStart' and method 'onPracticeStartClicked'");
    target.buttonStart = Utils.castView(view, R.id.practice_button_start, "field 'buttonStart'", Button.class);
    view2131296591 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPracticeStartClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.practice_graph_button_continue, "field 'buttonContinue' and method 'onContinueClicked'");
    target.buttonContinue = Utils.castView(view, R.id.practice_graph_button_continue, "field 'buttonContinue'", Button.class);
    view2131296611 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.practice_button_cancel, "field 'buttonCancel' and method 'onPracticeCancelClicked'");
    target.buttonCancel = Utils.castView(view, R.id.practice_button_cancel, "field 'buttonCancel'", Button.class);
    view2131296590 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPracticeCancelClicked();
      }
    });
    // buttonFinish is bound as a field only, with no listener, so it has no matching View field to
    // clear in unbind.
    target.buttonFinish = Utils.findRequiredViewAsType(source, R.id.practice_finished_finish, "field 'buttonFinish'", Button.class);
    target.textViewDuration = Utils.findRequiredViewAsType(source, R.id.practice_text_view_duration, "field 'textViewDuration'", TextView.class);
    target.graphCompletedViews = Utils.findRequiredViewAsType(source, R.id.practice_graph_completed_views, "field 'graphCompletedViews'", ViewGroup.class);
    target.graphSaveCheckBox = Utils.findRequiredViewAsType(source, R.id.practice_graph_save_check_box, "field 'graphSaveCheckBox'", CheckBox.class);
    target.practiceResultsLeft = Utils.findRequiredViewAsType(source, R.id.practice_finished_results_left, "field 'practiceResultsLeft'", ViewGroup.class);
    target.practiceResultsMiddle = Utils.findRequiredViewAsType(source, R.id.practice_finished_results_middle, "field 'practiceResultsMiddle'", ViewGroup.class);
    target.practiceResultsRight = Utils.findRequiredViewAsType(source, R.id.practice_finished_results_right, "field 'practiceResultsRight'", ViewGroup.class);
    target.textViewFinishedDuration = Utils.findRequiredViewAsType(source, R.id.practice_finished_duration, "field 'textViewFinishedDuration'", TextView.class);
    target.textViewFinishedScore = Utils.findRequiredViewAsType(source, R.id.practice_finished_score, "field 'textViewFinishedScore'", TextView.class);
    target.textViewFinishedAverage = Utils.findRequiredViewAsType(source, R.id.practice_finished_average, "field 'textViewFinishedAverage'", TextView.class);
    target.textViewFinishLevel = Utils.findRequiredViewAsType(source, R.id.practice_finished_level_value_text_view, "field 'textViewFinishLevel'", TextView.class);
    // A TextInputLayout and its EditText are bound as separate fields; the fragment reads the name
    // from the EditText.
    target.textInputLayout = Utils.findRequiredViewAsType(source, R.id.practice_finished_name_text_input_layout, "field 'textInputLayout'", TextInputLayout.class);
    target.editTextPracticeName = Utils.findRequiredViewAsType(source, R.id.practice_finished_name_edit_text, "field 'editTextPracticeName'", EditText.class);
    // The sixth and last listener binding; its view is kept like the others so unbind can detach
    // it.
    view = Utils.findRequiredView(source, R.id.practice_finished_share, "field 'sharePracticeButton' and method 'onShareClicked'");
    target.sharePracticeButton = Utils.castView(view, R.id.practice_finished_share, "field 'sharePracticeButton'", Button.class);
    view2131296608 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PracticeFragment target = this.target;
    // Copying target into a local lets this.target be nulled before the fields are cleared; a
    // second call sees null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping each reference stops the fragment from holding on to the old view hierarchy after
    // its views are destroyed.
    target.practiceStartLayout = null;
    target.practiceGraphLayout = null;
    target.practiceFinishedLayout = null;
    target.chart = null;
    target.textViewDecreaseDuration = null;
    target.textViewIncreaseDuration = null;
    target.connectionTextView = null;
    target.textViewSelectedDuration = null;
    target.buttonStart = null;
    target.buttonContinue = null;
    target.buttonCancel = null;
    target.buttonFinish = null;
    target.textViewDuration = null;
    target.graphCompletedViews = null;
    target.graphSaveCheckBox = null;
    target.practiceResultsLeft = null;
    target.practiceResultsMiddle = null;
    target.practiceResultsRight = null;
    target.textViewFinishedDuration = null;
    target.textViewFinishedScore = null;
    target.textViewFinishedAverage = null;
    target.textViewFinishLevel = null;
    target.textInputLayout = null;
    target.editTextPracticeName = null;
    target.sharePracticeButton = null;

    // Each listener is removed before its reference is dropped, because the view may outlive this
    // binding and would otherwise still call into the fragment.
    view2131296791.setOnClickListener(null);
    view2131296791 = null;
    view2131296792.setOnClickListener(null);
    view2131296792 = null;
    view2131296591.setOnClickListener(null);
    view2131296591 = null;
    view2131296611.setOnClickListener(null);
    view2131296611 = null;
    view2131296590.setOnClickListener(null);
    view2131296590 = null;
    view2131296608.setOnClickListener(null);
    view2131296608 = null;
  }
}
