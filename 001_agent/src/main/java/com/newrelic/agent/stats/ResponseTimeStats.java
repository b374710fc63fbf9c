package com.newrelic.agent.stats;

/**
 * A count of calls with their total and exclusive times, the shortest and longest, and the sum of squares.
 */
public interface ResponseTimeStats {
    int getCallCount();

    long getTotal();

    long getTotalExclusive();

    long getMin();

    long getMax();

    long getSumOfSquares();

    void merge(ResponseTimeStats other);
}
