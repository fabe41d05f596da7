/*
 * Saves the background sound switch state to preferences on each change, under a fixed key,
 * through one shared instance.
 */
package app.practice.settings.listeners;

import android.widget.CompoundButton;

import com.tordafen.PreferencesManager;

public final class BgSoundCheckListener implements CompoundButton.OnCheckedChangeListener {
    public static final BgSoundCheckListener instance = new BgSoundCheckListener();

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PreferencesManager.put("practice_bg_sound_enable", isChecked);
    }

}
