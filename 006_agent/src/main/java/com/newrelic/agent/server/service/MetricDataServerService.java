/*
 * Merges metric totals received over a binary stream into the default RPM service's stats engine.
 * handle checks the version, then readRequest_v1 reads a block of response-time metrics followed
 * by a block of apdex metrics, each block starting with its own count. Both blocks hold the stats
 * engine's harvest lock around their whole loop, so the stream reads and merges for a block all
 * happen while that lock is held.
 */
package com.newrelic.agent.server.service;

import com.newrelic.agent.Agent;
import com.newrelic.agent.MetricSpec;
import com.newrelic.agent.stats.ApdexStats;
import com.newrelic.agent.stats.ApdexStatsImpl;
import com.newrelic.agent.stats.ResponseTimeStats;
import com.newrelic.agent.stats.ResponseTimeStatsImpl;
import com.newrelic.agent.stats.Stats;
import com.newrelic.agent.stats.StatsEngine;
import com.newrelic.agent.stats.StatsImpl;

import java.io.DataInputStream;
import java.io.IOException;

public class MetricDataServerService
{

    /**
     * The two blocks share one stream, so this order must match the sender's; swapping the calls
     * would misread every field that follows.
     */
    public void readRequest_v1(DataInputStream in) throws IOException
    {
        readResponseTimeMetrics(in);
        readApdexMetrics(in);
    }

    /**
     * Each apdex entry is a name plus three counts, merged under a MetricSpec with an empty scope;
     * a count of zero leaves the stats engine untouched.
     */
    private void readApdexMetrics(DataInputStream in) throws
            IOException
    {
        StatsEngine statsEngine = Agent.instance().getDefaultRPMService().getStatsEngine();
        int numMetrics = in.readInt();   
        
        synchronized (statsEngine.getHarvestLock()) {

            for (int i = 0; i < numMetrics; i++)
            {
                String name = in.readUTF();
                int s = in.readInt();
                int t = in.readInt();
                int f = in.readInt();
                ApdexStatsImpl newStat = new ApdexStatsImpl(s, t, f);
                
                System.out.println("apdex: " + name + " " + s + " " + t + " " + f);
                System.out.flush();
                
                MetricSpec spec = MetricSpec.lookup(name, "");
                ApdexStats stat = statsEngine.getApdexStats(spec);
                stat.merge(newStat);
            }
        }
        
    }

    /**
     * Each entry carries name, scope, count, total, exclusive total, min, max and a long sum of
     * squares; an empty scope is left out of the printed line.
     */
    private void readResponseTimeMetrics(DataInputStream in) throws
            IOException
    {
        StatsEngine statsEngine = Agent.instance().getDefaultRPMService().getStatsEngine();

        int numResponseTimeMetrics = in.readInt();

        synchronized (statsEngine.getHarvestLock()) {

            for (int i = 0; i < numResponseTimeMetrics; i++)
            {
                String name = in.readUTF();
                String scope = in.readUTF();
                int count = in.readInt();
                int total = in.readInt();
                int totalExclusive = in.readInt();
                int min = in.readInt();
                int max = in.readInt();
                long sumOfSquares = in.readLong();
                
                System.out.println("metric: " + name + " " + (scope.length() > 0 ? "(" + scope + ") " : "") + 
                    count + "# " + total + " " + totalExclusive + " " + min + " " + max + " " + sumOfSquares);
                System.out.flush();

                // A total of 2,500,000 becomes 2.5 here as a float, while for any other name the
                // integer division below gives 2500 and drops any remainder, so 2,500,999 also
                // gives 2500. The count is not scaled in either branch.
                if (name.equals("Errors/all")) {
                    // error time is handled as Stats, rather than
                    // ResponseTimeStats
                    StatsImpl newStat = new StatsImpl(count, total / 1000000f, min / 1000000f,
                            max / 1000000f, sumOfSquares / 1000000.0);
                    MetricSpec spec = MetricSpec.lookup(name, scope);
                    Stats stat = statsEngine.getStats(spec);
                    stat.merge(newStat);
                } else {

                    ResponseTimeStatsImpl newStat = new ResponseTimeStatsImpl(count, total / 1000,
                            totalExclusive / 1000, min / 1000, max / 1000, sumOfSquares / 1000);

                    MetricSpec spec = MetricSpec.lookup(name, scope);
                    ResponseTimeStats stat = statsEngine.getResponseTimeStats(spec);
                    stat.merge(newStat);
                }
            }
        }
    }

    /**
     * Versions other than 1 throw before anything is read.
     */
    public static void handle(DataInputStream in, short serviceVersion) throws Exception
    {
        if (serviceVersion != 1) throw new Exception("bad metric_data service version: " + serviceVersion);
        
        MetricDataServerService service = new MetricDataServerService();
        service.readRequest_v1(in);
    }
}
