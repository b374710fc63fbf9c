package com.newrelic.agent.stats;

import com.newrelic.agent.MetricSpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stats collected for each metric until the next harvest, one of each kind per {@link MetricSpec}.
 */
public class StatsEngine {
    private final Object harvestLock = new Object();
    private final Map<MetricSpec, Stats> stats = new ConcurrentHashMap<>();
    private final Map<MetricSpec, ResponseTimeStats> responseTimeStats = new ConcurrentHashMap<>();
    private final Map<MetricSpec, ApdexStats> apdexStats = new ConcurrentHashMap<>();

    /**
     * Held while stats are merged in, so that a harvest never takes them half done.
     */
    public Object getHarvestLock() {
        return harvestLock;
    }

    public Stats getStats(MetricSpec spec) {
        return stats.computeIfAbsent(spec, s -> new StatsImpl());
    }

    public ResponseTimeStats getResponseTimeStats(MetricSpec spec) {
        return responseTimeStats.computeIfAbsent(spec, s -> new ResponseTimeStatsImpl());
    }

    public ApdexStats getApdexStats(MetricSpec spec) {
        return apdexStats.computeIfAbsent(spec, s -> new ApdexStatsImpl());
    }
}
