package com.newrelic.agent.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the agent-server request handlers share.
 */
public class AgentServer {
    /**
     * Reads a map written as a count, then that many key and value pairs, each a UTF string.
     */
    public static Map<String, Object> readHash(DataInputStream in) throws IOException {
        int count = in.readInt();
        Map<String, Object> map = new HashMap<String, Object>(count);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            map.put(key, in.readUTF());
        }
        return map;
    }
}
