/*
 * Counts requests in three apdex buckets, with every read and merge synchronized on the instance;
 * the no-argument constructor starts all three at zero.
 */
package com.newrelic.agent.stats;

public class ApdexStatsImpl implements ApdexStats {
    private int satisfying;
    private int tolerating;
    private int frustrating;

    public ApdexStatsImpl() {
    }

    public ApdexStatsImpl(int satisfying, int tolerating, int frustrating) {
        this.satisfying = satisfying;
        this.tolerating = tolerating;
        this.frustrating = frustrating;
    }

    public synchronized int getApdexSatisfying() {
        return satisfying;
    }

    public synchronized int getApdexTolerating() {
        return tolerating;
    }

    public synchronized int getApdexFrustrating() {
        return frustrating;
    }

    /**
     * Adds bucket by bucket: (2, 1, 0) merged with (1, 0, 3) gives (3, 1, 3).
     */
    public synchronized void merge(ApdexStats other) {
        satisfying += other.getApdexSatisfying();
        tolerating += other.getApdexTolerating();
        frustrating += other.getApdexFrustrating();
    }
}
