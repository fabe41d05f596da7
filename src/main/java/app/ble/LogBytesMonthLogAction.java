/*
 * A shared byte-array action whose call has an empty body, so each emitted item passes without
 * effect.
 */
package app.ble;

import rx.functions.Action1;

public final class LogBytesMonthLogAction implements Action1<byte[]> {
  public static final LogBytesMonthLogAction instance = new LogBytesMonthLogAction();

  @Override
  public final void call(byte[] bytes) {
  }
}
