/*
 * Declares one method that writes a StatusMessage and may throw IOException.
 */
package com.newrelic.agent.discovery.callback;

import java.io.IOException;

public interface StatusMessageWriter {
    void write(StatusMessage msg) throws IOException;
}
