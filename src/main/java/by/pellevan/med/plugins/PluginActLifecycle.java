package by.pellevan.med.plugins;

import android.app.Activity;

import by.pellevan.med.common.ContextReference;

import java.util.ArrayList;

/**
 * Tells listeners when the app's activity pauses and resumes. SayMedManager calls onPause and
 * onResume on the SDK handler. The app counts as in the foreground until the first pause.
 */
public final class PluginActLifecycle {
    public interface Listener {
        void onPause(Activity activity);

        void onResume(Activity activity);
    }

    private final ArrayList<Listener> _listeners = new ArrayList<>();
    private final ContextReference _contextReference;
    private volatile boolean _isInForeground = true;

    public PluginActLifecycle(ContextReference contextReference) {
        _contextReference = contextReference;
    }

    /**
     * A listener that is already registered is not added twice.
     */
    public void addListener(Listener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    public boolean isInForeground() {
        return _isInForeground;
    }

    public void onPause() {
        _isInForeground = false;
        Activity activity = _contextReference.getActivity();
        for (Listener listener : copyListeners()) {
            listener.onPause(activity);
        }
    }

    public void onResume() {
        _isInForeground = true;
        Activity activity = _contextReference.getActivity();
        for (Listener listener : copyListeners()) {
            listener.onResume(activity);
        }
    }

    /**
     * Listeners add and remove themselves while they are called, so the loop runs on a copy.
     */
    private ArrayList<Listener> copyListeners() {
        synchronized (_listeners) {
            return new ArrayList<>(_listeners);
        }
    }
}
