package by.pellevan.med.plugins;

/**
 * The consent state plugins read. privacy.Privacy implements it.
 */
public interface PluginPrivacy {
    interface ConsentListener {
        void onConsentChanged();
    }

    /**
     * Null while the server has not said whether GDPR applies.
     */
    Boolean isGdprApplicable();

    boolean hasGdprConsent();

    boolean canCollectPersonalInfo();

    void addConsentListener(ConsentListener listener);
}
