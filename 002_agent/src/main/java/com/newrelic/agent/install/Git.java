package com.newrelic.agent.install;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/**
 * Runs git commands in a project folder.
 */
public final class Git {
    private Git() {
        // No instantiation
    }

    /**
     * Runs `git status` in the folder and returns its exit code: 0 inside a git work tree. Its
     * output is discarded.
     */
    public static int status(String dir) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("git", "status").directory(new File(dir))
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        return process.waitFor();
    }
}
