/*
 * Declares one method that writes an object's state to an ObjectOutput.
 */
package com.newrelic.agent.discovery.callback;

import java.io.IOException;
import java.io.ObjectOutput;

public interface Externalizable {
    void writeExternal(ObjectOutput output) throws IOException;
}
