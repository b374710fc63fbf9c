package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.AttachOptions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * Maps, lists, strings, numbers and booleans as JSON text; the agent arguments as one JSON object
 * (options not given are null).
 */
public class AgentArgsSerializer implements JsonSerializer {

    @Override
    public String serialize(Object value) {
        return JSONValue.toJSONString(value);
    }

    @Override
    public String serializeAgentArgs(AttachOptions options, int callbackPort) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("action", options.getAction().name());
        args.put("licenseKey", options.getLicenseKey());
        args.put("appName", options.getAppName());
        args.put("region", options.getRegion());
        args.put("callbackPort", callbackPort);
        return serialize(args);
    }
}
