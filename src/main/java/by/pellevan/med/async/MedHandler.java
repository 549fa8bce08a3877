package by.pellevan.med.async;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's handler. All SDK state is touched on its looper.
 */
public final class MedHandler extends Handler {
  public MedHandler(Looper looper) {
    super(looper);
  }

  /**
   * Runs op at once when called on the handler's own thread, otherwise posts it.
   */
  public void tryDeliverImmediate(Runnable op) {
    if (Looper.myLooper() == getLooper()) {
      op.run();
    } else {
      post(op);
    }
  }
}
