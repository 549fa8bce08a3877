package by.pellevan.med;

/**
 * The user's GDPR consent. Each constant carries the number sent to and read from the server.
 */
public enum UserGdprConsent {
    Unknown(0),
    Granted(1),
    Revoked(2);

    private final int _value;

    UserGdprConsent(int value) { _value = value; }

    public int getValue() { return _value; }

    /**
     * Any value the enum does not know reads as Unknown.
     */
    public static UserGdprConsent valueOf(int value) {
        for (UserGdprConsent consent : values()) {
            if (consent._value == value)
                return consent;
        }
        return Unknown;
    }
}
