/*
 * Shows an installer error built from a format string and its arguments.
 */
package com.newrelic.agent.install;

public interface ErrorUI {
    public void show(String format, Object... args);
}
