/*
 * Wires DiaryActivity's bound views and click handlers. The constructor looks each view up in the
 * source view, stores it in the activity's fields or in this object, and attaches listeners that
 * forward clicks to the activity's methods. unbind undoes all of this, and it may be called only
 * once.
 */
package com.tordafen.diary;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;
import com.tordafen.R;

public class DiaryActivity_ViewBinding implements Unbinder {
  private DiaryActivity target;

  private View viewAddUpdate;

  private View viewFabAdd;

  private View viewFabImport;

  @UiThread
  public DiaryActivity_ViewBinding(DiaryActivity target) {
    // Uses the window's decor view as the source, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DiaryActivity_ViewBinding(final DiaryActivity target, View source) {
    this.target = target;

    View view;
    // A missing or wrongly typed view throws, and the quoted description names the field in the
    // error message.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBarDiary, "field 'progressBar'", ProgressBar.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.diary_fab_menu, "field 'fabMenu'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.toolbar_add_update, "field 'addUpdateText' and method 'onAddUpdateClicked'");
    target.addUpdateText = Utils.castView(view, R.id.toolbar_add_update, "field 'addUpdateText'", TextView.class);
    viewAddUpdate = view;
    // ButterKnife's debouncing listener ignores clicks that arrive in quick succession after one
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddUpdateClicked();
      }
    });
    // This view is kept only so unbind can detach its listener; no field of the activity receives
    // it.
    view = Utils.findRequiredView(source, R.id.diary_fab_add, "method 'onFabAddClicked'");
    viewFabAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFabAddClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.diary_fab_import, "method 'onFabImportClicked'");
    viewFabImport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFabImportClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DiaryActivity target = this.target;
    // A second unbind throws instead of clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.fabMenu = null;
    target.addUpdateText = null;

    // Detaching the listeners drops the anonymous classes' references to the activity.
    viewAddUpdate.setOnClickListener(null);
    viewAddUpdate = null;
    viewFabAdd.setOnClickListener(null);
    viewFabAdd = null;
    viewFabImport.setOnClickListener(null);
    viewFabImport = null;
  }
}
