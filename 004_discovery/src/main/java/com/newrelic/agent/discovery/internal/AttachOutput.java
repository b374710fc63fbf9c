/*
 * Reports attach progress, status messages, warnings and errors; write is redeclared without
 * IOException, so callers need not catch it.
 */
package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.callback.StatusMessage;
import com.newrelic.agent.discovery.callback.StatusMessageWriter;

public interface AttachOutput extends StatusMessageWriter {
    void attachStarted(String targetVMName, String targetVMversion, String jclString);

    void attachFinished();

    void finished();

    @Override
    void write(StatusMessage msg);

    void error(Exception exception, String msg);

    void warn(String msg);
}
