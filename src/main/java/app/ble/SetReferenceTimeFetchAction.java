/*
 * On each emitted item, calls setReferenceTime on the held FetchDataActivity; the received bytes
 * are not passed on to it.
 */
package app.ble;

import com.tordafen.FetchDataActivity;

import rx.functions.Action1;

public final class SetReferenceTimeFetchAction implements Action1<byte[]> {
  public final FetchDataActivity activity;

  public SetReferenceTimeFetchAction(FetchDataActivity activity) {
      this.activity = activity;
  }

  @Override
  public final void call(byte[] bytes) {
    activity.setReferenceTime();
  }
}
