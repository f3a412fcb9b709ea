package com.chartboost.sdk.privacy.model;

/** Stand-in for the Chartboost ad service (not available here): the COPPA flag (child-directed or not). */
public class COPPA extends DataUseConsent {
    public COPPA(boolean isChildDirected) {
        super("coppa", isChildDirected);
    }
}
