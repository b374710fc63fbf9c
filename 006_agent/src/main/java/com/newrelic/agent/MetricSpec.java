/*
 * Interns metric name/scope pairs into shared MetricSpec instances held in a static registry, so
 * each pair maps to one object that can carry a server-assigned ID. Registry access goes through
 * the MetricSpec class monitor, either in synchronized blocks or in synchronized static methods.
 * lookup creates specs on first use and enforces three limits. A total cap clears the whole
 * registry and throws. Per-root caps on unscoped names notify the server and, for WebTransaction
 * and OtherTransaction roots, redirect further names to a catch-all spec. A root-count cap only
 * notifies. Specs serialize either as their ID or as name and scope.
 */
package com.newrelic.agent;

import com.newrelic.agent.service.ServiceFactory;
import com.newrelic.agent.util.Externalizable;
import com.newrelic.org.json.simple.JSONObject;
import com.newrelic.org.json.simple.JSONStreamAware;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * A metric is the combination of a metric name and scope.
 * 
 */
public class MetricSpec implements JSONStreamAware, Externalizable {
    /** Maximum total number of metrics. */
    static final int TOTAL_METRIC_LIMIT = 15000;

    /** Maximum number of root metrics. */
    private static final int MAX_ROOT_METRIC_LIMIT = 100;

    /** Maximum metrics per a root name. */
    static final int MAX_METRICS_PER_ROOT_LIMIT = 2000;

    /** Root names that cause metric explosion. */
    @SuppressWarnings("boxing")
    private static final Set<String> METRIC_EXPLOSION_ROOT_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("WebTransaction",
            "OtherTransaction")));

    /** Maximum number of metrics for Web~ and OtherTransaction/ metrics. */
    static final int MAX_METRICS_PER_WEB_OR_OTHER_TRANSACTION_LIMIT = 500;

    /** Initial map size. */
    private static final int INITIAL_METRIC_SPEC_MAP_SIZE = 200;

    /**
     * Holds every spec, including scoped and catch-all ones; clear() empties it.
     */
    private static final Map<NameScope, MetricSpec> sMetricSpecs = new HashMap<NameScope, MetricSpec>(INITIAL_METRIC_SPEC_MAP_SIZE);
    /**
     * Unscoped specs grouped by the text before the first '/'. Only lookups with limit checks add
     * to it, so these lists are what the per-root limits count.
     */
    private static final Map<String, List<MetricSpec>> sRootMetricSpecs = new HashMap<String, List<MetricSpec>>();
    /**
     * The maps and this constant sit above the public constants because static initializers run
     * top to bottom, and those constants call lookup during class initialization.
     */
    private static final String EMPTY_SCOPE = "";

    // Commonly used metric names
    // <b>MetricSpec objects are created automatically the first time a metric is fetched by name.</b>
    public static final MetricSpec DISPATCHER = lookup("HttpDispatcher");
    public static final MetricSpec APDEX = lookup("Apdex");
    public static final MetricSpec WEB_TRANSACTION = lookup("WebTransaction");
    public static final MetricSpec DATABASE_ALL = lookup("Database/all");
    public static final MetricSpec DATABASE_GET_CONNECTION = lookup("Database/getConnection");
    public static final MetricSpec WEB_TRANSACTION_DATABASE_ALL = lookup("Database/allWeb");
    public static final MetricSpec OTHER_TRANSACTION_DATABASE_ALL = lookup("Database/allOther");
    public static final MetricSpec WEB_TRANSACTION_ORM_ALL = lookup("ORM/allWeb");
    public static final MetricSpec OTHER_TRANSACTION_ORM_ALL = lookup("ORM/allOther");
    public static final MetricSpec EXTERNAL_ALL = lookup("External/all");
    public static final MetricSpec WEB_TRANSACTION_EXTERNAL_ALL = lookup("External/allWeb");
    public static final MetricSpec OTHER_TRANSACTION_EXTERNAL_ALL = lookup("External/allOther");
    public static final MetricSpec WEB_TRANSACTION_SOLR_ALL = lookup("Solr/allWeb");
    public static final MetricSpec OTHER_TRANSACTION_SOLR_ALL = lookup("Solr/allOther");

    public static final MetricSpec QUEUE_TIME = lookup("WebFrontend/QueueTime");
    public static final MetricSpec WEBFRONTEND_WEBSERVER_ALL = lookup("WebFrontend/WebServer/all");

    private final NameScope nameScope;

    /**
     * Null until setMetricId is called. clear() nulls it so a spec kept by a caller across a reset
     * loses its old ID.
     */
    private Integer metricId;

    public static boolean exists(String name, String scope) {
        if (name == null || name.length() == 0) { return false; }
        // Null scope is treated as the empty scope, matching how lookup stores unscoped specs.
        scope = scope == null ? EMPTY_SCOPE : scope;

        final NameScope key = new NameScope(name, scope);
        synchronized (MetricSpec.class) {
            return sMetricSpecs.containsKey(key);
        }
    }

    public static MetricSpec lookup(String name, String scope) {
        return lookup(name, scope, true);
    }

    @SuppressWarnings("boxing")
    private static MetricSpec lookup(String name, String scope, boolean checkLimits) {
        if (name == null || name.length() == 0) {
            RuntimeException e = new RuntimeException("Metric names cannot be blank");
            if (Agent.isDebugEnabled()) {
                Agent.LOG.log(Level.FINE, "Metric names cannot be blank", e);
            }
            throw e;
        }
        scope = scope == null ? EMPTY_SCOPE : scope;

        final NameScope key = new NameScope(name, scope);
        MetricSpec metricSpec;
        synchronized (MetricSpec.class) {
            metricSpec = sMetricSpecs.get(key);
            if (metricSpec == null) {
                // Checked only for new keys. When the registry already holds exactly 15000 specs,
                // the server is notified, every ID and both maps are cleared, and the caller gets
                // an exception; later lookups start from an empty registry.
                if (sMetricSpecs.size() == TOTAL_METRIC_LIMIT) {
                    String msg = MessageFormat.format("The agent metric limit of {0} metrics has been exceeded.", TOTAL_METRIC_LIMIT);
                    notifyServer(msg); // attempt an error message send
                    clear();
                    throw new RuntimeException(msg);
                }
                metricSpec = new MetricSpec(key);
                // Scoped specs and the catch-all lookup (checkLimits false) skip all root
                // bookkeeping.
                if (checkLimits && EMPTY_SCOPE.equals(scope)) {
                    // check root limits
                    int pathSeparatorIndex = name.indexOf('/');
                    // Example: "Database/all" gives root "Database"; a name with no '/' or
                    // starting with '/' uses the whole name as its root.
                    final String rootSegment = pathSeparatorIndex > 0 ? name.substring(0, pathSeparatorIndex) : name;
                    List<MetricSpec> specs = sRootMetricSpecs.get(rootSegment);
                    // The first spec of a root is added without any limit check.
                    if (specs == null) {
                        specs = new LinkedList<MetricSpec>();
                        sRootMetricSpecs.put(rootSegment, specs);
                    } else {
                        // check for limit
                        final boolean isWebOrOtherTransaction = METRIC_EXPLOSION_ROOT_NAMES.contains(rootSegment);
                        final int rootMetricLimit = isWebOrOtherTransaction ? MAX_METRICS_PER_WEB_OR_OTHER_TRANSACTION_LIMIT
                                : MAX_METRICS_PER_ROOT_LIMIT;
                        // Trace for WebTransaction with limit 500: a new name arriving when the
                        // list holds 500 sends one notice and is still added, making 501. The next
                        // new name sees 501 > 500 and is redirected. Other roots notify at 2000
                        // and keep growing with no redirect.
                        if (specs.size() == rootMetricLimit) {
                            // notify server
                            String msg = MessageFormat.format("The metric limit of {0} metrics has been exceeded for the root metric \"{1}\".",
                                    rootMetricLimit, rootSegment);
                            notifyServer(msg);
                        } else if (specs.size() > rootMetricLimit && isWebOrOtherTransaction) {
                            // if Web~ or OtherTransaction, return a "metric explosion" spec
                            // rootSegment/MetricExplosion/*
                            return lookup(rootSegment + "/MetricExplosion/*", EMPTY_SCOPE, false);
                        }
                    }
                    specs.add(metricSpec);
                    // Checked after each unscoped addition, so once more than 100 roots exist,
                    // every further new unscoped metric sends another notice.
                    if (sRootMetricSpecs.size() > MAX_ROOT_METRIC_LIMIT) {
                        // notify server
                        String msg = MessageFormat.format("The number of root metric paths has exceeded the limit of {0}.", MAX_ROOT_METRIC_LIMIT);
                        notifyServer(msg);
                    }
                }
                sMetricSpecs.put(key, metricSpec);
            }
        }

        return metricSpec;
    }

    // try to notify the server as a one-off
    private static void notifyServer(String msg) {
        // Failures are logged at FINE and swallowed, so a failed notice never stops the lookup
        // that triggered it.
        try {
            Agent.LOG.info(msg);
            ServiceFactory.getAgent().getDefaultRPMService().queueMessages(new AgentMessage(msg, null, 1));
        } catch (Exception e) {
            Agent.LOG.log(Level.FINE, "Unable to send message to server: " + msg, e);
        }
    }

    public static MetricSpec lookup(String name) {
        return lookup(name, EMPTY_SCOPE);
    }

    // metric spec CAN be null
    public synchronized static MetricSpec lookup(Integer metricId) {
        for (MetricSpec spec : sMetricSpecs.values()) {
            if (metricId.equals(spec.getMetricId())) { return spec; }
        }
        return null;
    }

    synchronized static int getMetricCount() {
        return sMetricSpecs.size();
    }

    private MetricSpec(NameScope nameScope) {
        this.nameScope = nameScope;
    }

    /**
     * Not synchronized itself; lookup calls it while already holding the class monitor.
     */
    static void clear() {
        for (MetricSpec spec : sMetricSpecs.values()) {
            spec.metricId = null;
        }
        sMetricSpecs.clear();
        sRootMetricSpecs.clear();
    }

    /**
     * Returns the metric name.
     */
    public String getName() {
        return nameScope.name;
    }

    /**
     * Returns the metric scope.
     */
    public String getScope() {
        return nameScope.scope;
    }

    /**
     * Returns the metric ID, or null if none has been assigned.
     * 
     * @return the metric ID
     */
    public Integer getMetricId() {
        return metricId;
    }

    /**
     * Sets the metric ID.
     * 
     * @param id
     *            the metric ID
     */
    void setMetricId(int id) {
        this.metricId = id;
    }

    @Override
    public int hashCode() {
        // Uses the hash cached in NameScope, so specs that are equal by name and scope also hash
        // alike.
        return nameScope.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }

        final MetricSpec spec = (MetricSpec) obj;
        return nameScope.equals(spec.nameScope);
    }

    @Override
    public String toString() {
        return nameScope.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeJSONString(Writer writer) throws IOException {
        // Anonymous HashMap subclass whose initializer reads this spec's fields. Once an ID is
        // assigned, only {"metric_id": id} is written. Otherwise, for example, name "Database/all"
        // with no scope writes {"name":"Database/all"}.
        final Map<String, Object> props = new HashMap<String, Object>(3) {
            {
                // the scope is only written when it is not the default
                if (metricId != null) {
                    put("metric_id", metricId);
                } else {
                    if (nameScope.scope.length() > 0) {
                        put("scope", nameScope.scope);
                    }
                    put("name", nameScope.name);
                }
            }
        };

        JSONObject.writeJSONString(props, writer);
    }

    private static class NameScope {

        private final String name;
        private final String scope;
        private final int hashCode;

        public NameScope(String name, String scope) {
            this.name = name;
            this.scope = scope;
            // Both fields are final, so the hash is computed once and reused by every hashCode
            // call.
            this.hashCode = computeHash();
        }

        private int computeHash() {
            return name.hashCode() ^ scope.hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (obj == null) { return false; }
            if (getClass() != obj.getClass()) { return false; }

            final NameScope other = (NameScope) obj;
            return name.equals(other.name) && scope.equals(other.scope);
        }

        @Override
        public String toString() {
            // Example: name "Apdex" with scope "WebTransaction/x" prints "Apdex
            // (WebTransaction/x)"; an unscoped spec prints only its name.
            final StringBuilder tmp = new StringBuilder(name);
            if (scope.length() > 0) {
                tmp.append(" (").append(scope).append(')');
            }
            return tmp.toString();
        }
    }

    @Override
    public void write(DataOutputStream dataOutput) throws IOException {
        // Writes name, then scope, as modified UTF-8; the metric ID is not written.
        dataOutput.writeUTF(this.nameScope.name);
        dataOutput.writeUTF(this.nameScope.scope);
    }

}
