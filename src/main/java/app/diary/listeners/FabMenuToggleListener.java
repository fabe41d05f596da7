/*
 * Recolours the diary's floating action menu button as the menu toggles: thick grey while open,
 * primary dark while closed.
 */
package app.diary.listeners;

import com.github.clans.fab.FloatingActionMenu;
import com.tordafen.R;
import com.tordafen.diary.DiaryActivity;

public final class FabMenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {

    public final DiaryActivity diary;

    public FabMenuToggleListener(DiaryActivity diary) {
        this.diary = diary;
    }

    @Override
    public final void onMenuToggle(boolean opened) {
        // The flag comes from each toggle callback, so the colour follows every open and close.
        if (opened) {
            diary.fabMenu.setMenuButtonColorNormalResId(R.color.colorThickGrey);
        } else {
            diary.fabMenu.setMenuButtonColorNormalResId(R.color.colorPrimaryDark);
        }
    }

}
