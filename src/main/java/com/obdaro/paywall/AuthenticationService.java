package com.obdaro.paywall;

/**
 * Tells callers which kind of credentials this service checks.
 */
public interface AuthenticationService {
    ProcessType getType();

    enum ProcessType {
        /** user name and password, see auth.BasicAuthenticationService */
        BASIC,
        /** a subscriber code, see auth.TokenAuthenticationService */
        TOKEN
    }
}
