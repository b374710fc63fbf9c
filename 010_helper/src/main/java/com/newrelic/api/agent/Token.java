package com.newrelic.api.agent;

/**
 * Links work done on another thread to the transaction that created the token, until it is expired.
 */
public interface Token {
    void expire();
}
