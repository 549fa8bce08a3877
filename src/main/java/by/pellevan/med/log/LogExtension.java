/*
 * Listens on the WaterfallBus and turns each of the fourteen overridden callbacks into an emit
 * call carrying an event name and the line item. emit then calls each registered LogPlugin in
 * turn. Plugins are added through addLogPlugin, and the copy-on-write list lets that happen while
 * events are being delivered.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.LogPlugin;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays every waterfall event to the app's log plugins. Plugins register on the app's thread, so
 * the list is copy-on-write; a throwing plugin does not stop the others.
 */
public final class LogExtension extends WaterfallBus.Listener {
    private final CopyOnWriteArrayList<LogPlugin> _plugins = new CopyOnWriteArrayList<>();

    public LogExtension() {
    }

    public void addLogPlugin(LogPlugin plugin) {
        // addIfAbsent keeps a plugin added twice from getting each event twice.
        _plugins.addIfAbsent(plugin);
    }

    private void emit(String event, LineItem lineItem) {
        // The loop walks a snapshot of the array, so a plugin added during emit first sees the
        // next event.
        for (LogPlugin plugin : _plugins) {
            try {
                plugin.onEvent(event, lineItem);
            } catch (RuntimeException e) {
                ConsoleLog.log(LogLevel.Error, "LogPlugin failed on " + event, e);
            }
        }
    }

    @Override public void onItemAttempt(LineItem li) { emit("itemAttempt", li); }
    @Override public void onItemReady(LineItem li) { emit("itemReady", li); }
    @Override public void onItemNoFill(LineItem li) { emit("itemNoFill", li); }
    /**
     * Code and message are not forwarded; plugins get only the event name and the item.
     */
    @Override public void onItemError(LineItem li, int code, String message) { emit("itemError", li); }
    @Override public void onItemExpired(LineItem li) { emit("itemExpired", li); }
    @Override public void onItemConsumed(LineItem li) { emit("itemConsumed", li); }
    @Override public void onShowRequested(LineItem li) { emit("showRequested", li); }
    @Override public void onShowStarted(LineItem li) { emit("showStarted", li); }
    @Override public void onShowFailed(LineItem li, int code, String message) { emit("showFailed", li); }
    @Override public void onRewarded(LineItem li) { emit("rewarded", li); }
    @Override public void onDismissed(LineItem li) { emit("dismissed", li); }
    @Override public void onClick(LineItem li) { emit("click", li); }
    /**
     * Waterfall events pass a null line item, and the waterfall id is not forwarded, so plugins
     * must accept null.
     */
    @Override public void onWaterfallStarted(String waterfallId) { emit("waterfallStarted", null); }
    @Override public void onWaterfallFailed(String waterfallId, int code, String message) { emit("waterfallFailed", null); }
}
