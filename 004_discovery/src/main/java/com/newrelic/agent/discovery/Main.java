/*
 * Entry point: parses the command line against the options AttachOptionsImpl defines, turns the
 * result into attach options and passes them to a new Discovery's discover.
 */
package com.newrelic.agent.discovery;

import com.newrelic.agent.discovery.internal.AttachOptionsImpl;
import com.newrelic.agent.discovery.internal.Discovery;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

public class Main {

    public static void main(String[] args) {
        // Initialized to null because the compiler does not know that System.exit ends the method.
        CommandLine cli = null;
        try {
            DefaultParser parser = new DefaultParser();
            cli = parser.parse(AttachOptionsImpl.getCommandLineOptions(), args);
        } catch (ParseException e) {
            AttachOptionsImpl.usage(System.err);
            System.exit(1);
        }
        AttachOptionsImpl attachOptions = AttachOptionsImpl.of(cli);
        Discovery discovery = new Discovery();
        discovery.discover(attachOptions);
    }
}
