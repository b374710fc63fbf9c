package com.newrelic.agent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes finished transactions and keeps their traces for the RPM service they belong to, until they are sent.
 */
public class TransactionService {
    private final Map<RPMService, List<TransactionData>> transactionTraces = new ConcurrentHashMap<>();

    public void processTransaction(RPMService rpmService, TransactionData transactionData) {
        if (!transactionData.isTraceDisabled()) {
            transactionTraces.computeIfAbsent(rpmService, service -> new CopyOnWriteArrayList<>()).add(transactionData);
        }
    }

    public List<TransactionData> getTransactionTraces(RPMService rpmService) {
        return transactionTraces.getOrDefault(rpmService, Collections.emptyList());
    }
}
