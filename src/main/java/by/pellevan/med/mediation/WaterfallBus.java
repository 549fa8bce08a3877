/*
 * Fans out each ad event to registered listeners. An emit method captures its arguments in an
 * Event; emit hands one Runnable to the MedHandler; that Runnable walks a snapshot of the
 * priority-ordered entry list and calls the matching Listener callback on each entry. addListener
 * keeps _entries sorted, and both paths lock _entries, so registering from another thread is
 * allowed. The RTB emitters implement ClientRtbListener, which lets bidder code report through the
 * same bus. Exceptions thrown by listeners become ServerLog exception reports.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.ClientRtbPlacement;

import java.util.ArrayList;

/**
 * Carries line-item, waterfall and client RTB events to the SDK's listeners. Events may be emitted
 * on any thread; they are delivered on the SDK handler, at once when already on it, so listeners
 * see them in the order they were emitted. A throwing listener is logged and the rest still run.
 */
public class WaterfallBus implements ClientRtbListener {
    /**
     * Every callback does nothing, so a listener overrides only the events it needs.
     */
    public abstract static class Listener {
        public void onItemAttempt(LineItem lineItem) { }

        public void onItemReady(LineItem lineItem) { }

        public void onItemNoFill(LineItem lineItem) { }

        public void onItemError(LineItem lineItem, int code, String message) { }

        public void onItemExpired(LineItem lineItem) { }

        /**
         * The item's show is over (dismissed or failed), or its banner is on screen; the
         * placement fetches the next one.
         */
        public void onItemConsumed(LineItem lineItem) { }

        public void onShowRequested(LineItem lineItem) { }

        public void onShowStarted(LineItem lineItem) { }

        public void onShowFailed(LineItem lineItem, int code, String message) { }

        public void onRewarded(LineItem lineItem) { }

        public void onDismissed(LineItem lineItem) { }

        public void onClick(LineItem lineItem) { }

        public void onWaterfallStarted(String waterfallId) { }

        /**
         * Heard by ServerLog (console line), WaterfallReporter (server report) and LogExtension
         * (plugins).
         */
        public void onWaterfallFailed(String waterfallId, int code, String message) { }

        public void onRtbAttempt(ClientRtbPlacement placement) { }

        public void onRtbReady(ClientRtbPlacement placement, int cpm) { }

        public void onRtbNoFill(ClientRtbPlacement placement) { }

        public void onRtbError(ClientRtbPlacement placement, int code, String message) { }

        public void onRtbExpired(ClientRtbPlacement placement) { }
    }

    /**
     * One Event object holds the event's arguments and is delivered to every listener in turn.
     */
    private interface Event {
        void deliver(Listener listener);
    }

    /**
     * Pairs a listener with the priority it was registered at; the pair never changes after
     * insertion.
     */
    private static final class Entry {
        final int priority;
        final Listener listener;

        Entry(int priority, Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    private final MedHandler _handler;
    private final ServerLog _serverLog;
    /**
     * Kept sorted by descending priority and guarded by its own monitor.
     */
    private final ArrayList<Entry> _entries = new ArrayList<>();

    public WaterfallBus(MedHandler handler, ServerLog serverLog) {
        _handler = handler;
        _serverLog = serverLog;
    }

    /**
     * Listeners with a higher priority are called first; equal priorities keep the order they
     * were added in.
     */
    public void addListener(int priority, Listener listener) {
        synchronized (_entries) {
            int index = 0;
            // The scan stops at the first entry with a lower priority. With priorities [5, 0, 0],
            // adding 0 lands at index 3 (after the equal ones), and adding 3 lands at index 1.
            while (index < _entries.size() && _entries.get(index).priority >= priority) {
                ++index;
            }
            _entries.add(index, new Entry(priority, listener));
        }
    }

    private void emit(final Event event) {
        _handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                ArrayList<Entry> entries;
                synchronized (_entries) {
                    // Delivery walks a copy, so a listener added during delivery causes no
                    // concurrent-modification failure and first hears the next event.
                    entries = new ArrayList<>(_entries);
                }
                for (Entry entry : entries) {
                    try {
                        event.deliver(entry.listener);
                    } catch (Exception e) {
                        _serverLog.logException(e, entry.listener.getClass().getSimpleName());
                    }
                }
            }
        });
    }

    public void emitItemAttempt(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemAttempt(lineItem);
            }
        });
    }

    public void emitItemReady(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemReady(lineItem);
            }
        });
    }

    public void emitItemNoFill(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemNoFill(lineItem);
            }
        });
    }

    public void emitItemError(final LineItem lineItem, final int code, final String message) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemError(lineItem, code, message);
            }
        });
    }

    public void emitItemExpired(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemExpired(lineItem);
            }
        });
    }

    /**
     * Sent when an item's show is over or its banner is up, so the placement moves on to fetching
     * the next item.
     */
    public void emitItemConsumed(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onItemConsumed(lineItem);
            }
        });
    }

    public void emitShowRequested(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowRequested(lineItem);
            }
        });
    }

    public void emitShowStarted(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowStarted(lineItem);
            }
        });
    }

    /**
     * BannerWaterfall listens for this at priority 0 to put the next ready banner up at once.
     */
    public void emitShowFailed(final LineItem lineItem, final int code, final String message) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onShowFailed(lineItem, code, message);
            }
        });
    }

    public void emitRewarded(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRewarded(lineItem);
            }
        });
    }

    public void emitDismissed(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onDismissed(lineItem);
            }
        });
    }

    public void emitClick(final LineItem lineItem) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onClick(lineItem);
            }
        });
    }

    public void emitWaterfallStarted(final String waterfallId) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onWaterfallStarted(waterfallId);
            }
        });
    }

    public void emitWaterfallFailed(final String waterfallId, final int code, final String message) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onWaterfallFailed(waterfallId, code, message);
            }
        });
    }

    /**
     * The five RTB emitters implement ClientRtbListener; ClientRtbReporter turns the events into
     * server reports.
     */
    @Override
    public void emitRtbAttempt(final ClientRtbPlacement placement) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRtbAttempt(placement);
            }
        });
    }

    /**
     * The cpm travels unchanged; ClientRtbReporter writes it only when it is zero or more.
     */
    @Override
    public void emitRtbReady(final ClientRtbPlacement placement, final int cpm) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRtbReady(placement, cpm);
            }
        });
    }

    @Override
    public void emitRtbNoFill(final ClientRtbPlacement placement) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRtbNoFill(placement);
            }
        });
    }

    @Override
    public void emitRtbError(final ClientRtbPlacement placement, final int code, final String message) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRtbError(placement, code, message);
            }
        });
    }

    @Override
    public void emitRtbExpired(final ClientRtbPlacement placement) {
        emit(new Event() {
            @Override
            public void deliver(Listener listener) {
                listener.onRtbExpired(placement);
            }
        });
    }
}
