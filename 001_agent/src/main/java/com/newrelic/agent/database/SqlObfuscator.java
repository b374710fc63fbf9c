package com.newrelic.agent.database;

/**
 * Hides the literal values of the SQL statements that a transaction segment carries.
 */
public interface SqlObfuscator {
}
