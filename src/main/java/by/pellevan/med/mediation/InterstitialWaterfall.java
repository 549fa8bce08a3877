/*
 * Gives WaterfallHandler its interstitial behaviour: createAdapter wraps each line item in a
 * FullscreenAdapter of type Interstitial, and showAdapter starts that adapter's show.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.FullscreenAdapter;
import by.pellevan.med.plugins.LineItemAdapter;

public class InterstitialWaterfall extends WaterfallHandler {
    public InterstitialWaterfall(WaterfallBus bus, Registry registry) {
        super(AdType.Interstitial, bus, registry);
    }

    @Override
    protected LineItemAdapter createAdapter(LineItem lineItem) {
        return new FullscreenAdapter(lineItem, AdType.Interstitial, _registry, _bus);
    }

    /**
     * The cast holds because the adapter came from createAdapter above, which builds only
     * FullscreenAdapters.
     */
    @Override
    protected void showAdapter(LineItemAdapter adapter) {
        ((FullscreenAdapter) adapter).show();
    }
}
