package com.newrelic.agent.discovery;

import com.newrelic.agent.discovery.internal.JsonSerializer;

/**
 * Settings for one run of the discovery tool, as parsed from the command line.
 */
public interface AttachOptions {
    Action getAction();

    /**
     *
     * @return the java process id
     */
    String getPid();

    /**
     *
     * @return the application name, or null if none was given
     */
    String getAppName();

    /**
     *
     * @return the license key, or null if none was given
     */
    String getLicenseKey();

    /**
     *
     * @return the reporting region, or null if none was given
     */
    String getRegion();

    /**
     *
     * @return the serializer that should be used here.
     */
    JsonSerializer getSerializer();

    /**
     * @return true if the output is json
     */
    boolean isJsonFormat();

    /**
     * @return true if the verbose attribute is set
     */
    boolean isVerbose();

    /**
     * Identifies the introspection run; null when no runId option was given.
     */
    String getRunId();
}
