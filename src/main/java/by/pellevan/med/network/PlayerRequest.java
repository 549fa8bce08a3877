/*
 * Holds one snapshot of device, app, session and GDPR consent data and turns it into the player
 * JSON object sent with server requests. The constructor only stores values. toJson decides which
 * fields appear and leaves out the optional ones when they are absent.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.SayMed;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.privacy.Device;

import com.google.gson.JsonObject;

public class PlayerRequest {

    /**
     * Optional, and toJson skips it when it is null or empty.
     */
    @Nullable
    private final String _idfa;
    private final String _idfv;
    private final UserGdprConsent _consent;
    private final long _consentTs;
    @Nullable
    private final String _appVersion;
    private final int _androidVersionCode;
    private final String _osVersion;
    private final String _deviceModel;
    private final String _sessionId;
    private final String _locale;
    @Nullable
    private final Screen _screen;
    private final ConnectionType _connectionType;
    private final Device.Type _deviceType;

    /**
     * Stores the arguments as given. consent, connectionType and deviceType must be non-null,
     * because toJson calls getValue on each and would otherwise throw NullPointerException.
     */
    public PlayerRequest(
            @Nullable final String idfa,
            final String idfv,
            final UserGdprConsent consent,
            final long consentTs,
            @Nullable final String appVersion, final int androidVersionCode,
            final String osVersion,
            final String deviceModel,
            final String sessionId,
            final String locale,
            @Nullable final Screen screen,
            final ConnectionType connectionType,
            final Device.Type deviceType) {
        _idfa = idfa;
        _idfv = idfv;
        _consent = consent;
        _consentTs = consentTs;
        _osVersion = osVersion;
        _deviceModel = deviceModel;
        _sessionId = sessionId;
        _locale = locale;
        _screen = screen;
        _connectionType = connectionType;
        _deviceType = deviceType;
        _appVersion = appVersion;
        _androidVersionCode = androidVersionCode;
    }

    /**
     * Builds a new object on every call. For example, with a null screen and an empty idfa the
     * result has no idfa, screenWidth, screenHeight, xDpi or yDpi keys. avc is always written,
     * even when it is 0.
     */
    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        if (null != _idfa && !_idfa.isEmpty()) {
            result.addProperty("idfa", _idfa);
        }
        result.addProperty("idfv", _idfv);
        result.addProperty("gdprConsent", _consent.getValue());
        result.addProperty("gdprConsentTs", _consentTs);
        // The SDK version comes from SayMed's constant, not from the constructor.
        result.addProperty("sdkVersion", SayMed.SDK_VERSION);
        result.addProperty("deviceOs", _osVersion);
        result.addProperty("deviceName", _deviceModel);
        result.addProperty("sessionId", _sessionId);
        result.addProperty("locale", _locale);
        result.addProperty("connection", _connectionType.getValue());
        result.addProperty("deviceType", _deviceType.getValue());

        if (null != _appVersion) {
            result.addProperty("appVersion", _appVersion);
        }
        result.addProperty("avc", _androidVersionCode);

        // All four screen values are written together or not at all.
        if (null != _screen) {
            result.addProperty("screenWidth", _screen.screenWidthPixels);
            result.addProperty("screenHeight", _screen.screenHeightPixels);
            result.addProperty("xDpi", _screen.xDpi);
            result.addProperty("yDpi", _screen.yDpi);
        }

        return result;
    }

    /**
     * Holds the screen size in pixels and the horizontal and vertical DPI, which toJson copies
     * into the player JSON.
     */
    public static class Screen {
        public final int screenWidthPixels;
        public final int screenHeightPixels;

        public final float xDpi;
        public final float yDpi;

        public Screen(final int screenWidthPixels, final int screenHeightPixels, final float xDpi, final float yDpi) {
            this.screenWidthPixels = screenWidthPixels;
            this.screenHeightPixels = screenHeightPixels;
            this.xDpi = xDpi;
            this.yDpi = yDpi;
        }
    }
}
