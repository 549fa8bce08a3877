package by.pellevan.med.privacy;

import androidx.annotation.Nullable;

import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.Config;
import by.pellevan.med.config.Mode;
import by.pellevan.med.network.PlayerResponse;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's GDPR state: the consent with its time, set by the app or taken from the server when
 * the server's is newer, and whether GDPR applies, as the server says. Both persist per app key.
 * Before init the consent is Unknown and applicability unknown (null). The fields are volatile
 * because SayMed reads them on the app's thread.
 */
public final class Privacy implements PluginPrivacy {
    private static final String keyConsent = "consent";
    private static final String keyConsentTs = "consentTs";
    private static final String keyApplicable = "gdprApplicable";
    private static final String keyIdfv = "idfv";

    private final Registry _registry;
    private final CopyOnWriteArrayList<ConsentListener> _listeners = new CopyOnWriteArrayList<>();
    private volatile UserGdprConsent _consent = UserGdprConsent.Unknown;
    private volatile long _consentTs = 0;
    private volatile Boolean _gdprApplicable = null;
    private volatile String _idfv;
    private Config.Entry _store;

    public Privacy(Registry registry) {
        _registry = registry;
    }

    /**
     * Loads the stored state, unless Mode clears the consent on start. The device id given in the
     * config is the idfv; without one a random id is made once and kept.
     */
    public void init(SayMedConfig config) {
        _store = _registry.config.getCache().getForClass(Privacy.class);
        if (!Mode.clearGdprConsentOnStart()) {
            String consent = _store.getString(keyConsent);
            if (consent != null) {
                _consent = UserGdprConsent.valueOf(consent);
                _consentTs = Long.parseLong(_store.getString(keyConsentTs));
            }
            String applicable = _store.getString(keyApplicable);
            if (applicable != null) {
                _gdprApplicable = Boolean.valueOf(applicable);
            }
        }
        String idfv = config.getDeviceId();
        if (idfv == null) {
            idfv = _store.getString(keyIdfv);
            if (idfv == null) {
                idfv = UUID.randomUUID().toString();
                _store.edit().putString(keyIdfv, idfv).apply();
            }
        }
        _idfv = idfv;
    }

    public void grantGdprConsent() {
        setConsent(UserGdprConsent.Granted, System.currentTimeMillis());
        _registry.server.grantGdprConsent();
        notifyListeners();
    }

    public void revokeGdprConsent() {
        setConsent(UserGdprConsent.Revoked, System.currentTimeMillis());
        _registry.server.revokeGdprConsent();
        notifyListeners();
    }

    /**
     * Takes the server's applicability, and its consent when that is newer than the one held.
     * Listeners hear of a change.
     */
    public void setPlayerData(PlayerResponse player, JsonObject playerJson) {
        boolean changed = false;
        Boolean applicable = player.isGdprApplicable();
        if (!applicable.equals(_gdprApplicable)) {
            _gdprApplicable = applicable;
            _store.edit().putString(keyApplicable, applicable.toString()).apply();
            changed = true;
        }
        if (player.getGdprConsent() != UserGdprConsent.Unknown && player.getGdprConsentTs() > _consentTs) {
            changed |= player.getGdprConsent() != _consent;
            setConsent(player.getGdprConsent(), player.getGdprConsentTs());
        }
        if (changed) {
            notifyListeners();
        }
    }

    public UserGdprConsent getCurrentGdprConsent() {
        return _consent;
    }

    public long getCurrentGdprConsentTimestamp() {
        return _consentTs;
    }

    /**
     * No advertising id is read in this build.
     */
    @Nullable
    public String getIdfa() {
        return null;
    }

    public String getIdfv() {
        return _idfv;
    }

    @Override
    @Nullable
    public Boolean isGdprApplicable() {
        return _gdprApplicable;
    }

    @Override
    public boolean hasGdprConsent() {
        return _consent == UserGdprConsent.Granted;
    }

    @Override
    public boolean canCollectPersonalInfo() {
        return Boolean.FALSE.equals(isGdprApplicable()) || hasGdprConsent();
    }

    @Override
    public void addConsentListener(ConsentListener listener) {
        _listeners.addIfAbsent(listener);
    }

    private void setConsent(UserGdprConsent consent, long ts) {
        _consent = consent;
        _consentTs = ts;
        _store.edit().putString(keyConsent, consent.name()).putString(keyConsentTs, Long.toString(ts)).apply();
    }

    private void notifyListeners() {
        for (ConsentListener listener : _listeners) {
            try {
                listener.onConsentChanged();
            } catch (RuntimeException e) {
                _registry.serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
    }
}
