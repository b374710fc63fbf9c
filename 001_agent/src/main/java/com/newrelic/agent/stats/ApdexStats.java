package com.newrelic.agent.stats;

/**
 * How many requests satisfied, were tolerated by and frustrated their users.
 */
public interface ApdexStats {
    int getApdexSatisfying();

    int getApdexTolerating();

    int getApdexFrustrating();

    void merge(ApdexStats other);
}
