/*
 * When a month log download emits its item, fills and hides the activity's progress bar, redraws
 * its calendar and stores "N" under the downloading key in private shared preferences.
 */
package app.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.tordafen.MonthLogViewActivity;
import com.tordafen.R;

import rx.functions.Action1;

public final class FinishMonthLogDownloadAction implements Action1<byte[]> {
  public final MonthLogViewActivity activity;
  public final byte[] bytes;

  public FinishMonthLogDownloadAction(MonthLogViewActivity activity, byte[] bytes) {
      this.activity = activity; this.bytes = bytes;
  }

  /**
   * Changes views, so the item must be delivered on the main thread.
   */
  @Override
  public final void call(byte[] output) {
    // Fills the bar, then hides it; INVISIBLE keeps its layout space reserved.
    activity.progressBar.setProgress(100);
    activity.progressBar.setVisibility(View.INVISIBLE);
    activity.calendarView.updateCalendar();
    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE)
            .edit();
    editor.putString(activity.getString(R.string.key_is_downloading), "N");
    // commit writes to storage before it returns, unlike apply.
    editor.commit();
  }
}
