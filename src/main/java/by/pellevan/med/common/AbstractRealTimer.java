/*
 * Runs subclass actions once a delay of real elapsed time has passed since start. It posts a
 * timeout on the plugin handler and, while running, listens to the activity lifecycle so each
 * resume checks the clock and either fires at once or reposts the timeout for the time left. A
 * _startedAt of zero marks the timer idle.
 */
package by.pellevan.med.common;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;

import java.util.LinkedList;

public abstract class AbstractRealTimer<Callback> implements PluginActLifecycle.Listener {
  protected final LinkedList<Callback> _callbacks = new LinkedList<>();
  private final PluginDeps _deps;
  private final long _delay;
  private long _startedAt = 0;
  private final Runnable _timeout = new Runnable() {
    @Override
    public void run() {
      onTimeout();
    }
  };

  protected AbstractRealTimer(Registry reg, long delay, @Nullable Callback callback) {
    this(reg.pluginDeps, delay, callback);
  }

  protected AbstractRealTimer(PluginDeps deps, long delay, @Nullable Callback callback) {
    if (callback != null) {
      _callbacks.add(callback);
    }

    _deps = deps;
    _delay = delay;
  }

  @Override
  public void onPause(Activity activity) {
  }

  /**
   * The check makes a timeout that arrives after cancel do nothing.
   */
  private synchronized void onTimeout() {
    if (_startedAt > 0) {
      cancel();

      invokeActions();
    }
  }

  protected abstract void invokeActions();

  public synchronized void cancel() {
    _deps.handler.removeCallbacks(_timeout);
    _deps.lifecycle.removeListener(this);
    _startedAt = 0;
  }

  @Override
  public synchronized void onResume(Activity activity) {
    if (_startedAt > 0) {
      long now = SystemClock.elapsedRealtime();
      // Example: delay 10000 started at 1000; a resume at 7000 reposts for 4000, a resume at 12000
      // fires now.
      if (now - _startedAt >= _delay) {
        // State is cleared before invoking, so an action may call start again for a fresh run.
        cancel();

        invokeActions();
      } else {
        _deps.handler.removeCallbacks(_timeout);
        _deps.handler.postDelayed(_timeout, _startedAt + _delay - now);
      }
    }
  }

  public synchronized void prependCallback(Callback callback) {
    if (! _callbacks.contains(callback)) {
      _callbacks.addFirst(callback);
    }
  }

  public synchronized void removeCallback(Callback callback) {
    _callbacks.remove(callback);
  }

  public synchronized void start() {
    _deps.handler.removeCallbacks(_timeout);

    _startedAt = SystemClock.elapsedRealtime();
    _deps.lifecycle.addListener(this);

    _deps.handler.postDelayed(_timeout, _delay);
  }
}
