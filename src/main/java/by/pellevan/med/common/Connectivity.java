/*
 * Its init registers one broadcast receiver, and that receiver posts _releaseOp to the SDK handler
 * on every connectivity broadcast. Each op is held at most once, and forget removes an op that is
 * no longer wanted. Release copies the held list, empties it, and then posts each op.
 */
package by.pellevan.med.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Watches the device's connection. An op given to runWhenConnected runs at once when connected;
 * otherwise it is held and posted to the SDK handler when the connection returns. Before init the
 * device counts as connected.
 */
public final class Connectivity {
    private final Registry _registry;
    private final ArrayList<Runnable> _waiting = new ArrayList<>();
    private ConnectivityManager _manager;

    public Connectivity(Registry registry) {
        _registry = registry;
    }

    @SuppressWarnings("deprecation")
    public void init(Context context) {
        // A second init does nothing, so only one receiver is ever registered.
        if (_manager != null) {
            return;
        }
        _manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver posts the release instead of running it, so the held list is
                // changed only on the SDK handler.
                _registry.handler.post(_releaseOp);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        if (_manager == null) {
            return true;
        }
        NetworkInfo info = _manager.getActiveNetworkInfo();
        // No active network means not connected.
        return info != null && info.isConnected();
    }

    public void runWhenConnected(Runnable op) {
        if (isConnected()) {
            // When connected, the op runs synchronously on the caller's thread, not on the
            // handler.
            op.run();
        } else if (!_waiting.contains(op)) {
            _waiting.add(op);
        }
    }

    public void forget(Runnable op) {
        _waiting.remove(op);
    }

    private final Runnable _releaseOp = new Runnable() {
        @Override
        public void run() {
            // A broadcast that arrives while still offline leaves the held ops in place.
            if (!isConnected()) {
                return;
            }
            // The list is emptied before posting, so ops held later wait for the next release.
            ArrayList<Runnable> ops = new ArrayList<>(_waiting);
            _waiting.clear();
            for (Runnable op : ops) {
                _registry.handler.post(op);
            }
        }
    };
}
