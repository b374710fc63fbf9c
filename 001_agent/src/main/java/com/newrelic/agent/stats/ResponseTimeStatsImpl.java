/*
 * Accumulates call count, total and exclusive times, extremes and sum of squares, guarding each
 * getter and merge with the instance lock so that no single getter sees a merge half done.
 */
package com.newrelic.agent.stats;

public class ResponseTimeStatsImpl implements ResponseTimeStats {
    private int count;
    private long total;
    private long totalExclusive;
    private long min;
    private long max;
    private long sumOfSquares;

    public ResponseTimeStatsImpl() {
    }

    public ResponseTimeStatsImpl(int count, long total, long totalExclusive, long min, long max, long sumOfSquares) {
        this.count = count;
        this.total = total;
        this.totalExclusive = totalExclusive;
        this.min = min;
        this.max = max;
        this.sumOfSquares = sumOfSquares;
    }

    public synchronized int getCallCount() {
        return count;
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized long getTotalExclusive() {
        return totalExclusive;
    }

    public synchronized long getMin() {
        return min;
    }

    public synchronized long getMax() {
        return max;
    }

    public synchronized long getSumOfSquares() {
        return sumOfSquares;
    }

    /**
     * Adds the other's calls to these; the shortest and longest times are kept over both.
     */
    public synchronized void merge(ResponseTimeStats other) {
        // An empty other is skipped, so its zero min and max cannot pull this one's extremes
        // toward zero.
        if (other.getCallCount() == 0) {
            return;
        }
        // The extremes are set before count changes, since count == 0 means this held no calls
        // yet: merging (2 calls, min 5, max 9) into an empty one gives 5 and 9, and then (1 call,
        // min 3, max 4) gives 3 and 9 over 3 calls.
        min = count == 0 ? other.getMin() : Math.min(min, other.getMin());
        max = count == 0 ? other.getMax() : Math.max(max, other.getMax());
        count += other.getCallCount();
        total += other.getTotal();
        totalExclusive += other.getTotalExclusive();
        sumOfSquares += other.getSumOfSquares();
    }
}
