package com.newrelic.agent.stats;

/**
 * A count of calls with the total, least, greatest and sum of squares of a value measured on each.
 */
public interface Stats {
    int getCallCount();

    float getTotal();

    float getMinCallTime();

    float getMaxCallTime();

    double getSumOfSquares();

    void merge(Stats other);
}
