/*
 * Builds the browser-monitoring script snippets injected into pages from values in the server's
 * connect response. The constructor reads and validates the response once and precomputes the
 * fixed start of the footer call. Each footer request then formats only the per-transaction
 * values. It prepends either an asynchronous loader for the episodes script or a bare script tag.
 * The header is a constant.
 */
package com.newrelic.agent.config;

import com.newrelic.agent.Agent;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;

public class BeaconConfiguration {
    private static final String EPISODES_URL_KEY = "episodes_url";
    private static final String BEACON_KEY = "beacon";
    private static final String BROWSER_KEY_KEY = "browser_key";
    private static final String APPLICATION_ID_KEY = "application_id";
    private static final String LOAD_EPISODES_FILE_KEY = "rum.load_episodes_file";
    
    private static final String HEADER = "<script type=\"text/javascript\">var NREUMQ=[];"
            + "NREUMQ.push([\"mark\",\"firstbyte\",new Date().getTime()])</script>";
    private static final String FOOTER_BEFORE_EPISODES_FILE = "<script type=\"text/javascript\">"
            + "(function(){var d=document;var e=d.createElement(\"script\");e.type=\"text/javascript\";"
            + "e.async=true;e.src=\"";
    private static final String FOOTER_AFTER_EPISODES_FILE = "\";var s=d.getElementsByTagName(\"script\")[0];"
            + "s.parentNode.insertBefore(e,s);})();";
    private static final String FOOTER_BEGIN_PATTERN = "NREUMQ.push([\"nrf2\",\"{0}\",\"{1}\",{2},";
    private static final String FOOTER_END_PATTERN = "\"{0}\",{1},{2},new Date().getTime()])</script>";
    
    // Rough footer capacity: five times the length of the episodes loader script prefix
    private static final int APPROXIMATE_FOOTER_SIZE = FOOTER_BEFORE_EPISODES_FILE.length() * 5;
    
    private final String footerBegin;
    private final boolean loadJsFile;
    private final String episodesFile;

    public BeaconConfiguration(Map<String, Object> connectionResponse) throws Exception {
        Object loadEpisodesFile = connectionResponse.get(LOAD_EPISODES_FILE_KEY);
        // A missing key defaults to true; a present value must be a Boolean or the cast throws
        // ClassCastException.
        this.loadJsFile = loadEpisodesFile == null ? true : (Boolean) loadEpisodesFile;
        
        if (loadJsFile) {
            // Required only when the episodes file is loaded; getKey throws if it is absent.
            this.episodesFile = getKey(connectionResponse, EPISODES_URL_KEY);
        } else {
            Agent.LOG.log(Level.INFO, "Real user monitoring is using the short footer");
            this.episodesFile = null;
        }
        
        String beaconAddress = getKey(connectionResponse, BEACON_KEY);
        String browserMonitorKey = getKey(connectionResponse, BROWSER_KEY_KEY);
        // Must be present as a Long; a missing value fails unboxing with NullPointerException.
        long applicationId = (Long) connectionResponse.get(APPLICATION_ID_KEY);
        
        // Values go in as strings so MessageFormat inserts them verbatim; a number argument would
        // be locale-formatted, as with 1234567 becoming "1,234,567". Example: beacon "b", key "k"
        // and id 42 give NREUMQ.push(["nrf2","b","k",42,
        footerBegin = MessageFormat.format(FOOTER_BEGIN_PATTERN, beaconAddress, browserMonitorKey,
                String.valueOf(applicationId));
    }
    
    private String getKey(Map<String, Object> connectionResponse, String key) throws Exception {
        Object val = connectionResponse.get(key);
        if (val == null) {
            // This checked exception propagates out of the constructor, so a response missing any
            // required key yields no instance.
            throw new Exception("The real user monitoring value for " + key + " is missing");
        }
        return val.toString();
    }
    
    public String getBrowserTimingHeader() {
        return HEADER;
    }

    public String getBrowserTimingFooter(String obfuscatedTransactionName, long externalTimeMillis, long appTimeMillis) {
        String footerEnd = MessageFormat.format(FOOTER_END_PATTERN, obfuscatedTransactionName,
                String.valueOf(externalTimeMillis), String.valueOf(appTimeMillis));

        StringBuilder footer = new StringBuilder(APPROXIMATE_FOOTER_SIZE);
        // The loader text ends after its function call without closing the script element. The
        // nrf2 push appended next therefore runs in that same element, and footerEnd supplies the
        // closing tag.
        if (loadJsFile) {
            footer.append(FOOTER_BEFORE_EPISODES_FILE).append(episodesFile).append(FOOTER_AFTER_EPISODES_FILE);
        } else {
            footer.append("<script>");
        }
        
        return footer.append(footerBegin).append(footerEnd).toString();
    }
}
