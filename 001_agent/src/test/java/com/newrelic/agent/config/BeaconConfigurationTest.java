/*
 * Tests that BeaconConfiguration builds the browser timing header and footer scripts from a
 * connect response map, and that a missing required key fails construction. connectResponse
 * supplies the full set of keys, and each test removes or overrides entries on its own copy.
 */
package com.newrelic.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

class BeaconConfigurationTest {
    private static Map<String, Object> connectResponse() {
        Map<String, Object> response = new HashMap<>();
        response.put("episodes_url", "https://js.example.test/episodes.js");
        response.put("beacon", "beacon.example.test");
        response.put("browser_key", "k3y");
        response.put("application_id", 1234567L);
        return response;
    }

    /**
     * The tail that both footer forms share: the push carries the beacon, browser key, application
     * id, transaction name and the two timing values given to getBrowserTimingFooter, in that
     * order.
     */
    private static final String FOOTER_END = "NREUMQ.push([\"nrf2\",\"beacon.example.test\",\"k3y\",1234567,\"txn\",1500,2500,new Date().getTime()])</script>";

    @Test
    void longFooterLoadsTheEpisodesFile() throws Exception {
        BeaconConfiguration beacon = new BeaconConfiguration(connectResponse());
        assertTrue(beacon.getBrowserTimingHeader().startsWith("<script type=\"text/javascript\">var NREUMQ=[];"));
        String footer = beacon.getBrowserTimingFooter("txn", 1500, 2500);
        assertTrue(footer.startsWith("<script type=\"text/javascript\">(function(){"), footer);
        assertTrue(footer.contains("e.src=\"https://js.example.test/episodes.js\";"), footer);
        assertTrue(footer.endsWith("s.parentNode.insertBefore(e,s);})();" + FOOTER_END), footer);
    }

    @Test
    void shortFooterNeedsNoEpisodesFile() throws Exception {
        Map<String, Object> response = connectResponse();
        // With episode loading turned off, episodes_url is no longer required, and the footer is a
        // bare script tag followed by the shared push.
        response.put("rum.load_episodes_file", false);
        response.remove("episodes_url");
        assertEquals("<script>" + FOOTER_END, new BeaconConfiguration(response).getBrowserTimingFooter("txn", 1500, 2500));
    }

    @Test
    void missingKeyThrows() {
        // Each of the three keys is removed in turn from a fresh map, and the error message names
        // the key that is missing.
        for (String key : new String[] { "episodes_url", "beacon", "browser_key" }) {
            Map<String, Object> response = connectResponse();
            response.remove(key);
            Exception e = assertThrows(Exception.class, () -> new BeaconConfiguration(response));
            assertEquals("The real user monitoring value for " + key + " is missing", e.getMessage());
        }
    }
}
