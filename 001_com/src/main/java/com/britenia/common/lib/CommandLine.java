/*
 * Runs an external program with Runtime.exec and collects its standard output as one string, with
 * line breaks between the lines.
 */
package com.britenia.common.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a command and returns what it prints.
 */
public class CommandLine {

    private CommandLine() {
    }

    /**
     * Runs the command (split on white space, no shell), waits for it and returns its standard
     * output with the trailing line break removed, e.g. "256m" for "getprop dalvik.vm.heapsize".
     * Returns "" when the command can't be run.
     */
    public static String exec(String command) {
        Process process = null;
        BufferedReader reader = null;
        try {
            // Runtime.exec(String) splits the command on white space itself, so quotes, pipes and
            // redirections reach the program as literal arguments.
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            // All output is read before waitFor, because a program that fills its output pipe
            // would otherwise block and never exit.
            while ((line = reader.readLine()) != null) {
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(line);
            }
            process.waitFor();
            return result.toString();
        } catch (Exception e) {
            // Any failure, an interrupted wait included, gives "", the same result as a command
            // that prints nothing.
            return "";
        } finally {
            IOUtils.closeQuietly(reader);
            if (process != null) {
                // Calling destroy in finally ends the process also when reading failed.
                process.destroy();
            }
        }
    }
}
