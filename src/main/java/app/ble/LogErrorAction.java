package app.ble;

import rx.functions.Action1;

public final class LogErrorAction implements Action1 {
  public static final LogErrorAction instance = new LogErrorAction();

  @Override
  public final void call(Object o) {
    // Prints the stack trace to standard error; nothing is rethrown or emitted.
    Throwable throwable = (Throwable) o;
    throwable.getMessage();
    throwable.printStackTrace();
  }
}
