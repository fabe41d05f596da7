/*
 * Connects an inflated import screen to an ImportFragment by looking up each required view by id,
 * casting it and storing it in the fragment's fields. Four of those views (fetch, import,
 * select-all and start-date layout) also get click listeners that call the matching fragment
 * method. The constructor must run with the inflated root view. unbind must then be called exactly
 * once to null the fragment's view fields and detach the listeners.
 */
package com.tordafen.diary.Import;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordafen.R;

public class ImportFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also serves as the marker that the bindings are already cleared.
   */
  private ImportFragment target;

  /**
   * These clickable views are kept here, apart from the fragment's fields, so unbind can still
   * reach them to remove their listeners after those fields are nulled.
   */
  private View fetchButtonClickView;
  private View importButtonClickView;
  private View selectAllButtonClickView;
  private View startDateLayoutClickView;

  @UiThread
  public ImportFragment_ViewBinding(final ImportFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source; the description string names the
    // field and handler in that error.
    view = Utils.findRequiredView(source, R.id.button_import_fetch_button, "field 'fetchButton' and method 'onFetchClicked'");
    target.fetchButton = Utils.castView(view, R.id.button_import_fetch_button, "field 'fetchButton'", Button.class);
    fetchButtonClickView = view;
    // The debouncing listener drops clicks that arrive while another is pending, so a rapid double
    // tap triggers onFetchClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFetchClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.diary_import_button, "field 'importButton' and method 'onImportClicked'");
    target.importButton = Utils.castView(view, R.id.diary_import_button, "field 'importButton'", Button.class);
    importButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImportClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.diary_import_select_all, "field 'selectAllButton' and method 'onSelectAllClicked'");
    target.selectAllButton = Utils.castView(view, R.id.diary_import_select_all, "field 'selectAllButton'", Button.class);
    selectAllButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectAllClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.diary_import_start_date_layout, "field 'startDateLayout' and method 'onStartDateClicked'");
    target.startDateLayout = Utils.castView(view, R.id.diary_import_start_date_layout, "field 'startDateLayout'", ViewGroup.class);
    startDateLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartDateClicked();
      }
    });
    // These views have no click handlers, so each is found and cast in a single step and no
    // reference is kept here.
    target.startDateText = Utils.findRequiredViewAsType(source, R.id.diary_import_start_date_text, "field 'startDateText'", TextView.class);
    target.endDateLayout = Utils.findRequiredViewAsType(source, R.id.diary_import_end_date_layout, "field 'endDateLayout'", ViewGroup.class);
    target.endDateText = Utils.findRequiredViewAsType(source, R.id.diary_import_end_date_text, "field 'endDateText'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.diary_import_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.diary_import_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.noEventsText = Utils.findRequiredViewAsType(source, R.id.diary_import_no_events, "field 'noEventsText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImportFragment target = this.target;
    // Calling unbind a second time fails here instead of clearing fields silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fetchButton = null;
    target.importButton = null;
    target.selectAllButton = null;
    target.startDateLayout = null;
    target.startDateText = null;
    target.endDateLayout = null;
    target.endDateText = null;
    target.recyclerView = null;
    target.progressBar = null;
    target.noEventsText = null;

    // Each anonymous listener captured the fragment, so removing it stops the views from keeping
    // the fragment reachable.
    fetchButtonClickView.setOnClickListener(null);
    fetchButtonClickView = null;
    importButtonClickView.setOnClickListener(null);
    importButtonClickView = null;
    selectAllButtonClickView.setOnClickListener(null);
    selectAllButtonClickView = null;
    startDateLayoutClickView.setOnClickListener(null);
    startDateLayoutClickView = null;
  }
}
