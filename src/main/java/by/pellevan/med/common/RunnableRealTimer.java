package by.pellevan.med.common;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * AbstractRealTimer whose callbacks are Runnables.
 */
public class RunnableRealTimer extends AbstractRealTimer<Runnable> {
    public RunnableRealTimer(Registry registry, long delayMs, @Nullable Runnable callback) {
        super(registry, delayMs, callback);
    }

    /**
     * Runs a copy of the callbacks, because a callback may restart the timer or change the list.
     */
    @Override
    protected void invokeActions() {
        ArrayList<Runnable> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(_callbacks);
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
