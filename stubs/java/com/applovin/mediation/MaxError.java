package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad SDK, which no registry here serves: why a load failed. */
public interface MaxError {
    /**
     * Lacks MAX's getCode.
     */
    String getMessage();
}
