/*
 * Binds six views of the diary day layout to the matching ContentFragment fields, then clears them
 * on unbind. The constructor looks up each required view by id under the source view, and
 * ButterKnife throws if one is missing or of the wrong type; unlike the add-entry binding, no
 * click listeners are attached, so unbind only nulls fields.
 */
package com.tordafen.diary.log;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class ContentFragment_ViewBinding implements Unbinder {
  /**
   * Bound fragment; set to null by unbind, which marks the bindings as cleared.
   */
  private ContentFragment target;

  @UiThread
  public ContentFragment_ViewBinding(ContentFragment target, View source) {
    this.target = target;

    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.diary_log_content_root_view, "field 'headerLayout'", ViewGroup.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_diary, "field 'recyclerView'", RecyclerView.class);
    target.diaryTitle = Utils.findRequiredViewAsType(source, R.id.diary_title_date, "field 'diaryTitle'", TextView.class);
    target.dayText = Utils.findRequiredViewAsType(source, R.id.diary_title_day, "field 'dayText'", TextView.class);
    target.stressImage = Utils.findRequiredViewAsType(source, R.id.diary_stress_image, "field 'stressImage'", ImageView.class);
    target.accuracyText = Utils.findRequiredViewAsType(source, R.id.diary_accuracy_title, "field 'accuracyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContentFragment target = this.target;
    // A second unbind throws, so ContentFragment must unbind only once per created view, as its
    // onDestroyView does.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLayout = null;
    target.recyclerView = null;
    target.diaryTitle = null;
    target.dayText = null;
    target.stressImage = null;
    target.accuracyText = null;
  }
}
