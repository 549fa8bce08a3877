package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;

import java.util.HashMap;

/**
 * Maps a line item id to an ad object. The empty-string key holds the single shared ad. Every
 * public method synchronizes on this instance, so check-then-act sequences inside a method see a
 * consistent map.
 */
public final class PluginAdStorage<Ad> {

    private final HashMap<String, Ad> _adObjects = new HashMap<>();

    @Nullable
    private Ad enqueueAd(String key, Ad object, LineItem lineItem) {
        // Always replaces the stored object. The previous object is returned only when it is a
        // different instance, so the caller can release it. Storing the same object again, or
        // storing into an empty slot, returns null.
        Ad oldAdObject = _adObjects.get(key);
        _adObjects.put(key, object);

        if(oldAdObject == object){
            return null;
        } else {
            return oldAdObject;
        }
    }

    @Nullable
    public synchronized Ad dequeueAd(LineItem lineItem) {
        return dequeueAd(lineItem.getId());
    }

    @Nullable
    public synchronized Ad dequeueSharedAd() {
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
    public synchronized Ad swapAd(LineItem lineItem, Ad object) {
        return enqueueAd(lineItem.getId(), object, lineItem);
    }

    @Nullable
    public synchronized Ad swapSharedAd(LineItem lineItem, Ad object) {
        return enqueueAd("", object, lineItem);
    }

    /** Returns the object without dequeuing it. Returns null if the object has already been dequeued. */
    @Nullable
    public synchronized Ad tryGetAd(LineItem lineItem) {
        return tryGetAd(lineItem.getId());
    }

    @Nullable
    public synchronized Ad tryGetSharedAd() {
        return tryGetAd("");
    }

    @Nullable
    private Ad dequeueAd(String key) {
        Ad object = _adObjects.get(key);
        if(object == null){
            return null;
        } else {
            _adObjects.remove(key);
            return object;
        }
    }

    @Nullable
    private Ad tryGetAd(String key) {
        return _adObjects.get(key);
    }
}
