/*
 * On each emitted item, calls setReferenceTime on the held MonthLogViewActivity; the received
 * bytes are not passed on to it.
 */
package app.ble;

import com.tordafen.MonthLogViewActivity;

import rx.functions.Action1;

public final class SetReferenceTimeMonthLogAction implements Action1<byte[]> {
  public final MonthLogViewActivity activity;

  public SetReferenceTimeMonthLogAction(MonthLogViewActivity activity) {
      this.activity = activity;
  }

  @Override
  public final void call(byte[] bytes) {
    activity.setReferenceTime();
  }
}
