/*
 * An error handler for RxJava subscriptions that prints each throwable's stack trace to standard
 * error.
 */
package app.ble;

import rx.functions.Action1;

public final class LogErrorAction implements Action1<Throwable> {
  public static final LogErrorAction instance = new LogErrorAction();

  @Override
  public final void call(Throwable throwable) {
    throwable.printStackTrace();
  }
}
