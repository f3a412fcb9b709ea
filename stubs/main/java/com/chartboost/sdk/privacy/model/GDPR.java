package com.chartboost.sdk.privacy.model;

/** Stand-in for the Chartboost ad service (not available here): the GDPR consent. */
public class GDPR extends DataUseConsent {
    public enum GDPR_CONSENT { NON_BEHAVIORAL, BEHAVIORAL }

    public GDPR(GDPR_CONSENT consent) {
        super("gdpr", consent);
    }
}
