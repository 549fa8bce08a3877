/*
 * Holds one client-side RTB placement: a placement id, a plugin network, an ad type and an ordered
 * list of line item strings. The list is copied on the way in and on the way out, so an instance
 * never shares its list with callers.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.AdType;
import by.pellevan.med.PluginNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientRtbPlacement {

    private final String _placementId;
    private final PluginNetwork _network;
    private final AdType _adType;
    private final ArrayList<String> _lineItems;

    public ClientRtbPlacement(final String placementId, final PluginNetwork network, final AdType adType, final String lineItem) {
        // Wraps the single line item in a one-element list, which the other constructor then
        // copies into its own ArrayList.
        this(placementId, network, adType, Collections.singletonList(lineItem));
    }

    public ClientRtbPlacement(final String placementId, final PluginNetwork network, final AdType adType, final List<String> lineItems) {
        _placementId = placementId;
        _network = network;
        _adType = adType;
        _lineItems = new ArrayList<>(lineItems);
    }

    public AdType getAdType() {
        return _adType;
    }

    public ArrayList<String> getLineItems() {
        return new ArrayList<>(_lineItems);
    }

    public PluginNetwork getNetwork() {
        return _network;
    }

    public String getPlacementId() {
        return _placementId;
    }

    public ClientRtbPlacement withNewLineItem(final String lineItem) {

        // Appends to a fresh copy and builds a new instance, so this one is left unchanged; a
        // duplicate line item is appended as-is.
        final ArrayList<String> lineItems = getLineItems();
        lineItems.add(lineItem);
        return new ClientRtbPlacement(_placementId, _network, _adType, lineItems);
    }
}
