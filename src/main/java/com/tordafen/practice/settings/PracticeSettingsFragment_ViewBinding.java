/*
 * Looks up four views of the fragment's layout by id and assigns them to its fields when
 * constructed, then clears them again in unbind.
 */
package com.tordafen.practice.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordafen.R;

public class PracticeSettingsFragment_ViewBinding implements Unbinder {
  private PracticeSettingsFragment target;

  @UiThread
  public PracticeSettingsFragment_ViewBinding(PracticeSettingsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type. The
    // quoted field name goes into that error message.
    target.listViewSongs = Utils.findRequiredViewAsType(source, R.id.list_view_songs, "field 'listViewSongs'", ListView.class);
    target.backgroundSoundSwitch = Utils.findRequiredViewAsType(source, R.id.practice_settings_switch_sound, "field 'backgroundSoundSwitch'", Switch.class);
    target.backgroundSoundText = Utils.findRequiredViewAsType(source, R.id.practice_settings_bg_sound, "field 'backgroundSoundText'", TextView.class);
    target.practiceInfoText = Utils.findRequiredViewAsType(source, R.id.practice_settings_info, "field 'practiceInfoText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PracticeSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call hit the check above and throw.
    this.target = null;

    target.listViewSongs = null;
    target.backgroundSoundSwitch = null;
    target.backgroundSoundText = null;
    target.practiceInfoText = null;
  }
}
