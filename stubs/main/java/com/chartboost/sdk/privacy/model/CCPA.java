package com.chartboost.sdk.privacy.model;

/** Stand-in for the Chartboost ad service (not available here): the CCPA consent. */
public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }

    public CCPA(CCPA_CONSENT consent) {
        super("ccpa", consent);
    }
}
