package app.ble;

import android.content.SharedPreferences;

import com.tordafen.MonthLogViewActivity;
import com.tordafen.R;

import rx.functions.Action1;

public final class FinishMonthLogDownloadAction implements Action1<byte[]> {
  public final MonthLogViewActivity activity;
  public final byte[] bytes;

  public FinishMonthLogDownloadAction(MonthLogViewActivity activity, byte[] bytes) {
      this.activity = activity; this.bytes = bytes;
  }

  @Override
  public final void call(byte[] o) {
    MonthLogViewActivity self = activity;
    byte[] bytes = this.bytes;
    byte[] _bytes = (byte[]) o;
    String.valueOf(bytes);
    // Fills the bar, then hides it; 4 is View.INVISIBLE, so its layout space stays reserved.
    self.progressBar.setProgress(100);
    self.progressBar.setVisibility(4);
    self.calendarView.updateCalendar();
    SharedPreferences.Editor editor = self.getSharedPreferences(self.getString(R.string.title_shared_pref_file_name), 0)
            .edit();
    // commit() writes synchronously, so the "N" download flag is stored when call returns.
    editor.putString(self.getString(R.string.key_is_downloading), "N");
    editor.commit();
  }
}
