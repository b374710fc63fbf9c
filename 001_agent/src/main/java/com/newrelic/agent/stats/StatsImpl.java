/*
 * Float and double counterpart of ResponseTimeStatsImpl with no exclusive time, and with the same
 * locking and merge rules; ErrorService feeds it calls of count one and zero values.
 */
package com.newrelic.agent.stats;

public class StatsImpl implements Stats {
    private int count;
    private float total;
    private float min;
    private float max;
    private double sumOfSquares;

    public StatsImpl() {
    }

    public StatsImpl(int count, float total, float min, float max, double sumOfSquares) {
        this.count = count;
        this.total = total;
        this.min = min;
        this.max = max;
        this.sumOfSquares = sumOfSquares;
    }

    public synchronized int getCallCount() {
        return count;
    }

    public synchronized float getTotal() {
        return total;
    }

    public synchronized float getMinCallTime() {
        return min;
    }

    public synchronized float getMaxCallTime() {
        return max;
    }

    public synchronized double getSumOfSquares() {
        return sumOfSquares;
    }

    /**
     * Adds the other's calls to these; the least and greatest values are kept over both.
     */
    public synchronized void merge(Stats other) {
        // Merging stats with a count of zero changes nothing, not even min or max.
        if (other.getCallCount() == 0) {
            return;
        }
        // When this is still empty, the other's extremes are taken as they are, so merging (1, 0,
        // 2.5, 2.5, 6.25) into a new instance gives min and max 2.5 rather than 0 and 2.5.
        min = count == 0 ? other.getMinCallTime() : Math.min(min, other.getMinCallTime());
        max = count == 0 ? other.getMaxCallTime() : Math.max(max, other.getMaxCallTime());
        count += other.getCallCount();
        total += other.getTotal();
        sumOfSquares += other.getSumOfSquares();
    }
}
