package by.pellevan.med;

import androidx.annotation.Nullable;

/**
 * Receives the SDK's waterfall events, on the SDK handler. event is the event name, for example
 * "itemReady" or "waterfallFailed"; lineItem is null for waterfall-level events.
 */
public interface LogPlugin {
    void onEvent(String event, @Nullable LineItem lineItem);
}
