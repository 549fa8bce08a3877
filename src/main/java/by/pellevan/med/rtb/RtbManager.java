package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.network.WaterfallResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the RTB session and the open auctions. A waterfall that came with an auction sid has an
 * open auction until its walk ends: the first ready item is the winner, a failed walk means no
 * winner. Either way the server is told once.
 */
public final class RtbManager extends WaterfallBus.Listener {
    private final Registry _registry;
    private RtbSession _session;
    private final ArrayList<Runnable> _waitingForSession = new ArrayList<>();
    private final HashMap<String, String> _openAuctions = new HashMap<>();

    public RtbManager(Registry registry) {
        _registry = registry;
    }

    /**
     * Creates the session, which asks the RTB plugins for their tokens at once.
     */
    public void init(WaterfallBus bus) {
        if (_session != null) {
            return;
        }
        bus.addListener(0, this);
        _session = new RtbSession(_registry);
        ArrayList<Runnable> ops = new ArrayList<>(_waitingForSession);
        _waitingForSession.clear();
        for (Runnable op : ops) {
            _session.runAfterRtbHello(op);
        }
    }

    /**
     * Called on every config update after start; the session starts once.
     */
    public void start() {
        if (_session != null) {
            _session.start();
        }
    }

    public void runAfterRtbHello(Runnable op) {
        if (_session == null) {
            _waitingForSession.add(op);
        } else {
            _session.runAfterRtbHello(op);
        }
    }

    public void setWaterfalls(WaterfallResponse response) {
        for (WaterfallData waterfall : response.getWaterfalls()) {
            String sid = response.getRtbAuctionSid(waterfall.getId());
            if (sid != null) {
                _openAuctions.put(waterfall.getId(), sid);
            }
        }
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        String sid = _openAuctions.remove(lineItem.getWaterfallId());
        if (sid != null) {
            _registry.server.notifyRtbWinner(sid, lineItem);
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int code, String message) {
        String sid = _openAuctions.remove(waterfallId);
        if (sid != null) {
            _registry.server.notifyRtbNoWinner(sid);
        }
    }
}
