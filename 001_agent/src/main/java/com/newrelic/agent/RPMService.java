package com.newrelic.agent;

import com.newrelic.agent.errors.ErrorService;
import com.newrelic.agent.stats.StatsEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's link to one application on the server: the stats it collects, the errors it reports and the messages
 * queued for the server.
 */
public class RPMService {
    private final StatsEngine statsEngine = new StatsEngine();
    private final ErrorService errorService = new ErrorService(statsEngine);
    private final List<AgentMessage> queuedMessages = new CopyOnWriteArrayList<AgentMessage>();

    public StatsEngine getStatsEngine() {
        return statsEngine;
    }

    public ErrorService getErrorService() {
        return errorService;
    }

    public void queueMessages(AgentMessage... messages) {
        for (AgentMessage message : messages) {
            queuedMessages.add(message);
        }
    }

    public List<AgentMessage> getQueuedMessages() {
        return queuedMessages;
    }
}
