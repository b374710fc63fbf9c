package com.newrelic.agent.discovery.callback;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One status report of an attached agent, written back to the tool through a StatusMessageWriter
 * and read there with readExternal.
 */
public class StatusMessage implements Externalizable {
    private final String level;
    private final String message;

    public StatusMessage(String level, String message) {
        this.level = level;
        this.message = message;
    }

    public static StatusMessage readExternal(ObjectInput input) throws IOException {
        return new StatusMessage(input.readUTF(), input.readUTF());
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(level);
        output.writeUTF(message);
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
