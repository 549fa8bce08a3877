package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;

import java.util.HashMap;

/**
 * Maps a line item id to an ad object. The empty-string key holds the single shared ad. Every
 * public method synchronizes on this instance, so check-then-act sequences inside a method see a
 * consistent map.
 */
public final class PluginAdStorage<AdType> {

    private final HashMap<String, AdType> _adObjects = new HashMap<>();

    @Nullable
    private AdType enqueueAd(String serverBid, AdType object, LineItem lineItem) {
        // Always replaces the stored object. The previous object is returned only when it is a
        // different instance, so the caller can release it. Storing the same object again, or
        // storing into an empty slot, returns null.
        AdType oldAdObject = _adObjects.get(serverBid);
        _adObjects.put(serverBid, object);

        if(oldAdObject == object){
            return null;
        } else {
            return oldAdObject;
        }
    }

    @Nullable
    public synchronized AdType dequeueAd(LineItem lineItem) {
        return dequeueAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType dequeueSharedAd() {
        return dequeueAd("");
    }

    /** Returns true if an ad is stored for the line item */
    public synchronized boolean hasAd(LineItem lineItem) {
        return tryGetAd(lineItem.getId()) != null;
    }

    public synchronized boolean hasSharedAd() {
        return tryGetAd("") != null;
    }

    /** Returns the previous object if there is one and it differs from the new one */
    @Nullable
    public synchronized AdType swapAd(LineItem lineItem, AdType object) {
        return enqueueAd(lineItem.getId(), object, lineItem);
    }

    @Nullable
    public synchronized AdType swapSharedAd(LineItem lineItem, AdType object) {
        return enqueueAd("", object, lineItem);
    }

    /** Returns the object without dequeuing it. Returns null if the object has already been dequeued. */
    @Nullable
    public synchronized AdType tryGetAd(LineItem lineItem) {
        return tryGetAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType tryGetSharedAd() {
        return tryGetAd("");
    }

    @Nullable
    private AdType dequeueAd(String serverBid) {
        AdType object = _adObjects.get(serverBid);
        if(object == null){
            return null;
        } else {
            _adObjects.remove(serverBid);
            return object;
        }
    }

    @Nullable
    private AdType tryGetAd(String serverBid) {
        return _adObjects.get(serverBid);
    }
}
