/*
 * Tests the three server service handlers, each of which reads a binary request from a
 * DataInputStream at protocol version 1, prints a one-line summary per item to standard out and
 * passes the data to the default RPM service of the Agent registered with ServiceFactory. handle()
 * encodes a request with a DataOutputStream, swaps System.out for a buffer while the handler runs
 * and returns what was printed. writeHash and writeMetric write the map and metric records that
 * requests share, and their field order must match what the handlers read.
 */
package com.newrelic.agent.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.newrelic.agent.Agent;
import com.newrelic.agent.MetricSpec;
import com.newrelic.agent.RPMService;
import com.newrelic.agent.TransactionData;
import com.newrelic.agent.errors.HttpTracedError;
import com.newrelic.agent.service.ServiceFactory;
import com.newrelic.agent.stats.ApdexStats;
import com.newrelic.agent.stats.ResponseTimeStats;
import com.newrelic.agent.stats.Stats;
import com.newrelic.agent.stats.StatsEngine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

class ServerServiceTest {
    /**
     * Own functional interfaces, because both the handlers and the request writers throw checked
     * exceptions that the standard functional interfaces do not allow.
     */
    private interface Handler {
        void handle(DataInputStream in, short version) throws Exception;
    }

    private interface Request {
        void write(DataOutputStream out) throws IOException;
    }

    private Agent agent;

    @BeforeEach
    void registerAgent() {
        agent = new Agent(null);
        ServiceFactory.setAgent(agent);
    }

    /** Runs the handler on the request and returns what it printed. */
    private static String handle(Handler handler, Request request) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.write(new DataOutputStream(bytes));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before it is read back.
        System.setOut(new PrintStream(printed, true));
        try {
            handler.handle(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (short) 1);
        } finally {
            // Standard out is restored in finally, so a failing handler does not leave later
            // output captured.
            System.setOut(stdout);
        }
        return printed.toString();
    }

    private static void writeHash(DataOutputStream out, String key, String value) throws IOException {
        // A count-prefixed map holding one key and value.
        out.writeInt(1);
        out.writeUTF(key);
        out.writeUTF(value);
    }

    /**
     * Writes name, scope, the given ints in order, then a long of 5000, which the summary prints
     * after the ints.
     */
    private static void writeMetric(DataOutputStream out, String name, String scope, int... values) throws IOException {
        out.writeUTF(name);
        out.writeUTF(scope);
        for (int value : values) {
            out.writeInt(value);
        }
        out.writeLong(5000);
    }

    @Test
    void metricDataIsMergedIntoTheDefaultRpmServiceStats() throws Exception {
        Request request = out -> {
            // Two metric records, then a count of one apdex record: a name followed by its
            // satisfying, tolerating and frustrating counts.
            out.writeInt(2);
            writeMetric(out, "WebTransaction/Uri/cart", "", 2, 3000, 2000, 1000, 2000);
            writeMetric(out, "Errors/all", "", 1, 2000000, 2000000, 2000000, 2000000);
            out.writeInt(1);
            out.writeUTF("Apdex/Uri/cart");
            out.writeInt(3);
            out.writeInt(1);
            out.writeInt(0);
        };
        String printed = handle(MetricDataServerService::handle, request);
        assertTrue(printed.contains("metric: WebTransaction/Uri/cart 2# 3000 2000 1000 2000 5000"), printed);
        assertTrue(printed.contains("apdex: Apdex/Uri/cart 3 1 0"), printed);
        // Sending the same request again shows that records are merged into the existing stats,
        // not replaced.
        handle(MetricDataServerService::handle, request);

        StatsEngine stats = agent.getDefaultRPMService().getStatsEngine();
        ResponseTimeStats cart = stats.getResponseTimeStats(MetricSpec.lookup("WebTransaction/Uri/cart"));
        // Two identical requests double each summed field: 2 calls become 4, the total 3000 reads
        // back as 6, exclusive 2000 as 4, and 5000 as 10, so these come back divided by 1000; min
        // and max stay 1 and 2.
        assertEquals(List.of(4, 6L, 4L, 1L, 2L, 10L), List.of(cart.getCallCount(), cart.getTotal(),
                cart.getTotalExclusive(), cart.getMin(), cart.getMax(), cart.getSumOfSquares()));
        Stats errors = stats.getStats(MetricSpec.lookup("Errors/all"));
        // For Errors/all the 2000000 values read back as 2 each and the 5000 as 0.005 each, so the
        // two requests give a total of 4 and a sum of squares of 0.01.
        assertEquals(List.of(2, 4f, 2f, 2f, 0.01), List.of(errors.getCallCount(), errors.getTotal(),
                errors.getMinCallTime(), errors.getMaxCallTime(), errors.getSumOfSquares()));
        ApdexStats apdex = stats.getApdexStats(MetricSpec.lookup("Apdex/Uri/cart"));
        assertEquals(List.of(6, 2, 0), List.of(apdex.getApdexSatisfying(), apdex.getApdexTolerating(), apdex.getApdexFrustrating()));
    }

    @Test
    void errorDataIsReportedButNotCounted() throws Exception {
        String printed = handle(ErrorDataServerService::handle, out -> {
            // A long timestamp, HTTP status, transaction name, URI, message and parameter map;
            // only the name, URI and message are printed.
            out.writeLong(1700000000000000L);
            out.writeInt(500);
            out.writeUTF("WebTransaction/Uri/cart");
            out.writeUTF("/cart");
            out.writeUTF("Out of stock");
            writeHash(out, "item", "42");
        });
        assertEquals("error: WebTransaction/Uri/cart /cart Out of stock", printed.trim());

        RPMService rpm = agent.getDefaultRPMService();
        List<HttpTracedError> errors = rpm.getErrorService().getTracedErrors();
        assertEquals(1, errors.size());
        assertEquals(Map.of("item", "42"), errors.get(0).getParams());
        // The traced error is kept, but the handler does not count it under Errors/all.
        assertEquals(0, rpm.getStatsEngine().getStats(MetricSpec.lookup("Errors/all")).getCallCount());
    }

    @Test
    void transactionTraceIsHandedToTheTransactionService() throws Exception {
        String printed = handle(TransactionTraceServerService::handle, out -> {
            // After the status, names, message and parameters comes the root segment, with its
            // name, start 1000, end 9000 and a child count of 1, then the child with its own name,
            // times and a child count of 0; two more zero ints end the request, and the summary
            // prints the root's times as 1-9.
            out.writeInt(200);
            out.writeUTF("WebTransaction/Uri/cart");
            out.writeUTF("/cart");
            out.writeUTF("OK");
            writeHash(out, "user", "ann");
            out.writeUTF("Servlet/cart");
            out.writeLong(1000);
            out.writeLong(9000);
            out.writeInt(1);
            out.writeUTF("Database/select");
            out.writeLong(2000);
            out.writeLong(5000);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        });
        assertEquals("tt: WebTransaction/Uri/cart /cart 1-9, 1 children", printed.trim());

        RPMService rpm = agent.getDefaultRPMService();
        List<TransactionData> traces = agent.getTransactionService().getTransactionTraces(rpm);
        assertEquals(1, traces.size());
        assertEquals("WebTransaction/Uri/cart", traces.get(0).getFrontendMetricName());
        // The parameters written with writeHash become the trace's request parameters.
        assertEquals(Map.of("user", "ann"), traces.get(0).getRequestParameters());
    }

    @Test
    void otherVersionsAreRefused() {
        // The stream is empty, so each handler must refuse version 2 before reading anything; a
        // read would fail with an end-of-stream error and a different message.
        DataInputStream empty = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        for (Handler handler : new Handler[] { MetricDataServerService::handle, ErrorDataServerService::handle,
                TransactionTraceServerService::handle }) {
            Exception e = assertThrows(Exception.class, () -> handler.handle(empty, (short) 2));
            assertTrue(e.getMessage().endsWith("service version: 2"), e.getMessage());
        }
    }
}
