/*
 * Connects one ad placement to waterfall mediation events and to the listeners that want them. Bus
 * callbacks are filtered to the handler's current line item and passed to each listener through
 * the abstract hooks. Consume, expiry and waterfall failure each trigger a refresh on the registry
 * handler: the server fetch runs after a delay, then a placement fetch follows. install must run
 * before fetch. stopFetching blocks refreshes until the next fetch call clears the stop flag.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallHandler;
import by.pellevan.med.mediation.WaterfallPlacement;
import by.pellevan.med.network.WaterfallRequest;

import java.util.ArrayList;
import java.util.Collections;

public abstract class PlacementLifecycle<Listener> extends WaterfallBus.Listener {
    public static final long DEFAULT_REFRESH_DELAY_MS = 1 * 1000;
    private static final long MAX_REFRESH_DELAY_MS = 60 * 1000;

    private final ArrayList<Listener> _listeners = new ArrayList<>();
    /**
     * Starts at 1 s with a 60 s cap. It is advanced after each waterfall failure and reset when an
     * item is consumed.
     */
    protected final ExpInterval _afterErrorInterval = new ExpInterval(DEFAULT_REFRESH_DELAY_MS, MAX_REFRESH_DELAY_MS);
    protected final Registry _registry;
    private final WaterfallHandler _waterfallHandler;
    protected WaterfallPlacement _placement;
    private boolean _isInstalled = false;
    private boolean _isStopped = false;
    /**
     * Volatile so that isShowing, read without a lock, sees the latest write from show or the
     * event callbacks.
     */
    private volatile boolean _isShowing = false;
    private long _lastShowAt;
    /**
     * Holds the pending refresh so that a newer refresh or stopFetching can cancel it through
     * removeCallbacks.
     */
    private Runnable _refreshOp;
    /**
     * One shared instance, so that removeCallbacks can cancel whichever post of it is pending.
     */
    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            _placement.fetch();
        }
    };

    public PlacementLifecycle(WaterfallHandler waterfallHandler, Registry registry) {
        _waterfallHandler = waterfallHandler;
        _registry = registry;
    }

    /**
     * Duplicates are dropped by equals. The lock matches the copy taken in invoke, so adding
     * during a dispatch doesn't disturb the loop.
     */
    public void addListener(Listener p) {
        synchronized (_listeners) {
            if (!_listeners.contains(p)) {
                _listeners.add(p);
            }
        }
    }

    public boolean canShowAd() {
        return _waterfallHandler.canShowAd();
    }

    /**
     * Only the stopped case goes through refresh. The flag is cleared first because refresh
     * returns early while isEnabled is false.
     */
    public void fetch() {
        if (null == _placement) {
            _registry.serverLog.logError(-900, String.format("Can't fetch  %s. _placement is null", getAdType().toString()));
            return;
        }
        if (_isStopped) {
            _isStopped = false;
            refresh(WaterfallRequest.initial(_placement.getWaterfallId()), 0);
        } else {
            _placement.fetch();
        }
    }

    public void fireShowFailed(String message) {
        fireShowFailed(LineItem.nil(getAdType()), message);
    }

    public AdType getAdType() {
        return _waterfallHandler.getAdType();
    }

    public long getAfterErrorDelay() {
        return _afterErrorInterval.getInterval();
    }

    /**
     * _lastShowAt is 0 until the first show, so before then this returns the time since device
     * boot.
     */
    public long getMsSinceLastShow() {
        return SystemClock.elapsedRealtime() - _lastShowAt;
    }

    /**
     * Replaces any earlier placement and marks the lifecycle installed, which refresh needs in
     * order to schedule anything.
     */
    public void install(@NonNull String waterfallId, WaterfallBus bus) {
        _placement = new WaterfallPlacement(waterfallId, _waterfallHandler, bus, _registry);
        bus.addListener(0, this);
        _isInstalled = true;
    }

    public boolean isShowing() {
        return _isShowing;
    }

    @Override
    public void onDismissed(final LineItem dismissed) {
        if (isPlacementLineItem(dismissed)) { // NOTE If I received dismiss event I was definately showing.
            _isShowing = false;
            invoke(new Event() {
                @Override
                public void invoke(Listener p) {
                    onLineItemDismissed(p, dismissed);
                }
            });
        }
    }

    @Override
    public void onItemConsumed(LineItem consumed) {
        // Resetting the interval means the next waterfall failure waits the base 1 s again. The
        // refresh request names the consumed item and runs without delay.
        if (isPlacementLineItem(consumed)) {
            _isShowing = false;
            _afterErrorInterval.reset();
            refresh(WaterfallRequest.refresh(consumed.getWaterfallId(), consumed.getId()), 0L);
        }
    }

    @Override
    public void onItemExpired(final LineItem expired) {
        if (isPlacementLineItem(expired)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener p) {
                    onLineItemExpired(p, expired);
                }
            });
            // Listeners hear about the expiry before a fresh initial request is scheduled with no
            // delay.
            refresh(WaterfallRequest.initial(expired.getWaterfallId()), 0);
        }
    }

    @Override
    public void onItemReady(final LineItem li) {
        if (isPlacementLineItem(li)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener p) {
                    onLineItemFetched(p, li);
                }
            });
        }
    }

    @Override
    public void onRewarded(final LineItem li) {
        if (isPlacementLineItem(li)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener p) {
                    onLineItemRewarded(p, li);
                }
            });
        }
    }

    @Override
    public void onShowFailed(final LineItem li, int code, final String message) {
        // A nil line item of the same ad type also counts while a show is in progress, since a
        // failed show may report no real line item.
        if (isPlacementLineItem(li) || isNilShowError(li)) {
            fireShowFailed(li, message);
        }
    }

    @Override
    public void onShowStarted(final LineItem li) {
        // The subclass hook runs before the listeners are told.
        if (isPlacementLineItem(li)) {
            onLineItemStartShow(li);
            invoke(new Event() {
                @Override
                public void invoke(Listener p) {
                    onLineItemStartShow(p, li);
                }
            });
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int code, String message) {
        // Failures of other waterfalls are ignored. The interval is read before it is advanced:
        // the first failure waits 1000 ms, and later ones wait the advanced value, up to 60000 ms.
        if (_placement != null && _placement.getWaterfallId().equals(waterfallId)) {
            refresh(WaterfallRequest.failed(waterfallId), getAfterErrorDelay());
            _afterErrorInterval.advance();
        }
    }

    public void show() {
        // The flag is set before the handler shows, so a nil show failure reported during show
        // already passes isNilShowError.
        setShowing();
        _waterfallHandler.show();
    }

    public void stopFetching() {
        // With this flag set, refresh only cancels and never reschedules, until fetch clears it
        // again.
        _isStopped = true;
        if (_refreshOp != null) {
            _registry.handler.removeCallbacks(_refreshOp);
        }
        _registry.handler.removeCallbacks(_fetchOp);
        if (_placement != null) {
            _placement.stopFetching();
        }
    }

    protected void onLineItemStartShow(LineItem li) { /* Do nothing */ }

    /*
     * Protected
     */

    protected abstract void onLineItemDismissed(Listener p, LineItem dismissed);

    protected abstract void onLineItemExpired(Listener p, LineItem expired);

    protected abstract void onLineItemFetched(Listener p, LineItem fetched);

    protected abstract void onLineItemRewarded(Listener p, LineItem rewarded);

    protected abstract void onLineItemShowFailed(Listener p, LineItem li, String message);

    protected abstract void onLineItemStartShow(Listener p, LineItem li);

    /*
     * Private
     */

    private abstract class Event {
        public abstract void invoke(Listener p);
    }

    /**
     * The list is copied under the lock so that callbacks run without holding it. An exception
     * from one listener is logged with its class name, and the remaining listeners are still
     * called.
     */
    private void invoke(Event event) {
        ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<>(_listeners);
        }

        for (Listener p: listeners) {
            try {
                event.invoke(p);
            } catch (Exception exception) {
                _registry.serverLog.logException(exception, p.getClass().getSimpleName());
            }
        }
    }

    private boolean isEnabled() {
        return _isInstalled && !_isStopped;
    }

    private boolean isNilShowError(LineItem li) {
        return _isShowing && li.getAdType() == _waterfallHandler.getAdType() && LineItem.isNil(li);
    }

    private boolean isPlacementLineItem(LineItem li) {
        return _waterfallHandler.isCurrentLineItem(li);
    }

    /**
     * Any pending refresh and placement fetch are cancelled first, so at most one chain is queued.
     * The cancel happens even when disabled, which is how a stop drops queued work.
     */
    private void refresh(final WaterfallRequest request, long delay) {
        if (_refreshOp != null) {
            _registry.handler.removeCallbacks(_refreshOp);
        }
        _registry.handler.removeCallbacks(_fetchOp);

        if (!isEnabled()) {
            return;
        }

        _refreshOp = new Runnable() {
            @Override
            public void run() {
                Future<ServerFacade.FetchResult> future = _registry.server.fetchWaterfalls(Collections.singletonList(request));
                // The waterfall is marked refreshing here, and OnRefreshed marks it ready once the
                // server call completes.
                _registry.config.refreshing(_placement.getWaterfallId());
                future.then(new OnRefreshed());

                // The placement fetch is posted after the refetch delay whether or not the server
                // call has completed.
                _registry.handler.postDelayed(_fetchOp, getRefetchDelay());
            }
        };
        _registry.handler.postDelayed(_refreshOp, delay);
    }

    public long getRefetchDelay() {
        return 1 * 1000;
    }

    private void setShowing() {
        _isShowing = true;
        _lastShowAt = SystemClock.elapsedRealtime();
    }

    private void fireShowFailed(final LineItem li, final String message) {
        // NOTE I was probably showing.
        _isShowing = false;
        invoke(new Event() {
            @Override
            public void invoke(Listener p) {
                onLineItemShowFailed(p, li, message);
            }
        });
    }

    /**
     * Marks the waterfall ready on both success and failure, closing the refreshing state opened
     * by the refresh runnable.
     */
    private class OnRefreshed extends Mapping<ServerFacade.FetchResult, Void> {
        @Override
        public Result<Void> recover(Exception e) {
            _registry.config.ready(_placement.getWaterfallId());
            return fallThrough();
        }

        @Override
        public Result<Void> map(ServerFacade.FetchResult fetchResult) {
            _registry.config.ready(_placement.getWaterfallId());
            return result();
        }
    }
}
