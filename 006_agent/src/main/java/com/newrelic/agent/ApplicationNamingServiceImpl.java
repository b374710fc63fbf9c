/*
 * Maps application names to replacement names from the agent configuration, but only when auto app
 * naming is on. The constructor reads the config once through the service manager, so the config
 * service must exist before this service is built. After that the flag and the renaming table
 * never change, and lookups need no locking.
 */
package com.newrelic.agent;

import com.newrelic.agent.config.AgentConfig;
import com.newrelic.agent.service.AbstractService;
import com.newrelic.agent.service.ServiceManagerFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class ApplicationNamingServiceImpl extends AbstractService implements ApplicationNamingService {

    /**
     * Keys are original names and values are the interned replacement names. The map is filled
     * only in the constructor.
     */
    private final Map<String, String> appRenamings;
    private final boolean isAutoAppNamingEnabled;

    public ApplicationNamingServiceImpl() {
        super(ApplicationNamingService.class.getSimpleName());

        AgentConfig config = ServiceManagerFactory.getServiceManager().getConfigService().getAgentConfig();
        isAutoAppNamingEnabled = config.isAutoAppNamingEnabled();
        appRenamings = getAppRenamings(config.getAppRenaming());

        if (getLogger().isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Application renamings:\n");
            for (Map.Entry<String, String> entry : appRenamings.entrySet()) {
                String msg = MessageFormat.format("\"{0}\" to \"{1}\"\n", entry.getKey(), entry.getValue());
                sb.append(msg);
            }
            getLogger().fine(sb.toString());
        }
    }

    private Map<String, String> getAppRenamings(Map<String, String> renamings) {
        Map<String, String> result = new HashMap<>();

        // Null or empty config yields an empty map, so getApplicationName returns every name
        // unchanged.
        if (renamings == null || renamings.isEmpty()) { return result; }
        for (Map.Entry<String, String> entry : renamings.entrySet()) {
            result.put(entry.getKey(), entry.getValue().intern());
        }
        return result;
    }

    @Override
    public String getApplicationName(String appName) {
        // Example: with renamings {"A" → "B"} and naming enabled, "A" returns "B" and "C" returns
        // "C". With naming disabled, both come back as given.
        if (!isAutoAppNamingEnabled) { return appName; }
        if (appName == null || appName.length() == 0) { return appName; }
        String result = appRenamings.get(appName);
        if (result == null) { return appName; }
        if (getLogger().isLoggable(Level.FINEST)) {
            String msg = MessageFormat.format("Renamed application \"{0}\" to \"{1}\"", appName, result);
            Agent.LOG.finest(msg);
        }
        return result;
    }

    @Override
    protected void doStart() {    
    }
    
    @Override
    protected void doStop() {    
    }

    @Override
    public boolean isEnabled() {
        // Always reports enabled; whether renaming happens is decided per call by
        // isAutoAppNamingEnabled.
        return true;
    }
}
