/*
 * Hides the start and end time fields of the add form while the all-day switch is on, and shows
 * them again when it is off.
 */
package app.diary.add.listeners;

import android.view.View;
import android.widget.CompoundButton;

import com.tordafen.diary.add.AddFragment;

public final class AllDayToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AddFragment fragment;

    public AllDayToggleListener(AddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
        // INVISIBLE rather than GONE keeps the fields' space in the layout, so the form does not
        // shift.
        fragment.startTimeText.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
        fragment.endTimeText.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
    }

}
