/*
 * Wraps a java.util.logging Logger named at construction; the pattern overloads check the level
 * first, so MessageFormat runs only for messages that will be logged.
 */
package com.newrelic.agent;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's log. Messages are {@link MessageFormat} patterns, formatted only when their level is logged.
 */
public class AgentLogger {
    private final Logger logger;

    public AgentLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void log(Level level, String pattern, Object... args) {
        if (logger.isLoggable(level)) {
            logger.log(level, MessageFormat.format(pattern, args));
        }
    }

    public void log(Level level, Throwable t, String pattern, Object... args) {
        if (logger.isLoggable(level)) {
            logger.log(level, MessageFormat.format(pattern, args), t);
        }
    }

    /**
     * A call with a String and a Throwable picks this overload over the varargs one, so the
     * message is logged as written and the throwable is attached.
     */
    public void log(Level level, String msg, Throwable t) {
        logger.log(level, msg, t);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public boolean isFinerEnabled() {
        return logger.isLoggable(Level.FINER);
    }
}
