/*
 * Tests the MetricSpec registry, which hands out one shared spec per name and scope pair. Each
 * test starts from an emptied registry and a fresh Agent registered with ServiceFactory, because
 * limit breaches are reported as messages queued on that agent's default RPM service, which
 * notices() reads back. The tests cover lookup identity, the per-root and per-transaction limits,
 * the total limit, and the JSON and data stream forms of a spec.
 */
package com.newrelic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.newrelic.agent.service.ServiceFactory;
import com.newrelic.org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class MetricSpecTest {
    private Agent agent;

    @BeforeEach
    void emptyRegistry() {
        // Clearing first keeps entries from earlier tests out of the counts that the limit checks
        // depend on.
        MetricSpec.clear();
        agent = new Agent(null);
        ServiceFactory.setAgent(agent);
    }

    private List<String> notices() {
        return agent.getDefaultRPMService().getQueuedMessages().stream().map(AgentMessage::getMessage).collect(Collectors.toList());
    }

    @Test
    void oneSpecPerNameAndScope() {
        MetricSpec spec = MetricSpec.lookup("Database/select", null);
        assertSame(spec, MetricSpec.lookup("Database/select"));
        // A null scope and no scope give the same spec, while a scoped lookup of the same name is
        // a separate entry.
        assertNotSame(spec, MetricSpec.lookup("Database/select", "WebTransaction/Uri/cart"));
        assertTrue(MetricSpec.exists("Database/select", "WebTransaction/Uri/cart"));
        // Database/insert was never looked up, so it does not exist under any scope.
        assertFalse(MetricSpec.exists("Database/insert", ""));
        spec.setMetricId(7);
        // After setMetricId, the same spec can also be found by its numeric id.
        assertSame(spec, MetricSpec.lookup(Integer.valueOf(7)));
        // An empty name is refused with an exception rather than registered.
        assertThrows(RuntimeException.class, () -> MetricSpec.lookup("", ""));
    }

    @Test
    void rootLimitsQueueNoticesAndTransactionNamesExplode() {
        // The loop runs to the limit inclusive, so it makes one name more than the limit under the
        // Custom root, which triggers exactly one notice.
        for (int i = 0; i <= MetricSpec.MAX_METRICS_PER_ROOT_LIMIT; i++) {
            MetricSpec.lookup("Custom/" + i);
        }
        assertEquals(1, notices().size());
        assertTrue(notices().get(0).endsWith("metrics has been exceeded for the root metric \"Custom\"."), notices().get(0));
        // other roots keep their names past the limit
        assertEquals("Custom/extra", MetricSpec.lookup("Custom/extra").getName());

        for (int i = 0; i <= MetricSpec.MAX_METRICS_PER_WEB_OR_OTHER_TRANSACTION_LIMIT; i++) {
            MetricSpec.lookup("WebTransaction/Uri/" + i);
        }
        // Once the WebTransaction limit is passed, further unscoped names collapse to the shared
        // explosion name, and the requested name is not registered.
        assertEquals("WebTransaction/MetricExplosion/*", MetricSpec.lookup("WebTransaction/Uri/more").getName());
        assertFalse(MetricSpec.exists("WebTransaction/Uri/more", ""));
        // scoped names are never counted against a root
        assertEquals("WebTransaction/Uri/scoped", MetricSpec.lookup("WebTransaction/Uri/scoped", "Other").getName());

        // These 99 new roots plus Custom and WebTransaction make 101 roots, one past the limit of
        // 100 that the notice states.
        for (int i = 0; i < 99; i++) {
            MetricSpec.lookup("Root" + i);
        }
        assertTrue(notices().contains("The number of root metric paths has exceeded the limit of 100."), notices().toString());
    }

    @Test
    void totalLimitEmptiesTheRegistry() {
        // Taking the count modulo 50 spreads the names over the roots Custom0 to Custom49, so each
        // root holds only about a fiftieth of the total.
        while (MetricSpec.getMetricCount() < MetricSpec.TOTAL_METRIC_LIMIT) {
            MetricSpec.lookup("Custom" + MetricSpec.getMetricCount() % 50 + "/" + MetricSpec.getMetricCount());
        }
        // The lookup past the total limit throws and queues a notice, and afterwards the registry
        // is empty.
        assertThrows(RuntimeException.class, () -> MetricSpec.lookup("Custom/one/too/many"));
        assertTrue(notices().stream().anyMatch(notice -> notice.startsWith("The agent metric limit of")), notices().toString());
        assertEquals(0, MetricSpec.getMetricCount());
    }

    @Test
    void writesJsonAndDataStream() throws IOException {
        MetricSpec spec = MetricSpec.lookup("Database/select", "WebTransaction/Uri/cart");
        assertEquals(Map.of("name", "Database/select", "scope", "WebTransaction/Uri/cart"), json(spec));
        assertEquals(Map.of("name", "Apdex"), json(MetricSpec.lookup("Apdex")));
        spec.setMetricId(12);
        // With an id set, the JSON form carries only metric_id in place of name and scope; the
        // JSON parser reads integers as Long, hence 12L.
        assertEquals(Map.of("metric_id", 12L), json(spec));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MetricSpec.lookup("Apdex").write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The data stream form is two UTF strings, name then scope, and an unscoped spec writes
        // its scope as the empty string.
        assertEquals(List.of("Apdex", ""), List.of(in.readUTF(), in.readUTF()));
    }

    /**
     * Writes a spec's JSON and parses it back into a map, so the tests compare content rather than
     * key order or spacing.
     */
    private static Object json(MetricSpec spec) throws IOException {
        StringWriter writer = new StringWriter();
        spec.writeJSONString(writer);
        return JSONValue.parse(writer.toString());
    }
}
