package com.newrelic.agent.util;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value that writes itself to a data stream.
 */
public interface Externalizable {
    void write(DataOutputStream dataOutput) throws IOException;
}
