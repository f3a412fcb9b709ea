package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad service (not available here): the error an ad reports. */
public interface MaxError {
}
