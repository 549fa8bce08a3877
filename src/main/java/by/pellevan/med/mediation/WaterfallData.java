package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One waterfall as the server sent it: its line items in walk order.
 */
public class WaterfallData {
    /**
     * Sequential: one line item is fetched at a time, in order, until one is ready.
     */
    public enum WalkStrategy {
        Sequential
    }

    private final String _id;
    private final AdType _adType;
    private final ArrayList<LineItem> _lineItems;
    private final WalkStrategy _walkStrategy;

    public WaterfallData(String id, AdType adType, ArrayList<LineItem> lineItems, WalkStrategy walkStrategy) {
        _id = id;
        _adType = adType;
        _lineItems = new ArrayList<>(lineItems);
        _walkStrategy = walkStrategy;
    }

    public ArrayList<LineItem> copyLineItems() {
        return new ArrayList<>(_lineItems);
    }

    public AdType getAdType() {
        return _adType;
    }

    public String getId() {
        return _id;
    }

    public List<LineItem> getLineItems() {
        return Collections.unmodifiableList(_lineItems);
    }

    public WalkStrategy getWalkStrategy() {
        return _walkStrategy;
    }
}
