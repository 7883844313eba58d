/*
 * Central path for every log call. The level is checked against LogConfiguration first, then the
 * message is built and a null tag is replaced by the configured one. The result goes to the single
 * Printer given at construction. The json and xml helpers pretty-print through their own
 * formatters and then reuse the same path at DEBUG level.
 */
package com.britenia.libs.qlog;

import com.britenia.libs.qlog.formatter.message.json.JsonFormatter;
import com.britenia.libs.qlog.formatter.message.xml.XmlFormatter;
import com.britenia.libs.qlog.printer.Printer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Does the work of XLog: drops messages below the configured level, fills in the default tag,
 * formats the message and hands it to the printer.
 */
class Logger {

    private final LogConfiguration logConfiguration;
    private final Printer printer;
    private final JsonFormatter jsonFormatter = DefaultFactory.createJsonFormatter();
    private final XmlFormatter xmlFormatter = DefaultFactory.createXmlFormatter();

    Logger(LogConfiguration logConfiguration, Printer printer) {
        this.logConfiguration = logConfiguration;
        this.printer = printer;
    }

    /**
     * Print a message, formatted with String.format when args are given (e.g. "id is %s").
     */
    void println(int level, String tag, String message, Object[] args) {
        // The level test comes before String.format, so messages that will be dropped are never
        // formatted.
        if (!logConfiguration.isLoggable(level)) {
            return;
        }
        // With no args the message is not treated as a pattern, so "100%" prints as is. With args,
        // "id is %s" and {7} give "id is 7".
        String msg = (args == null || args.length == 0) ? message : String.format(message, args);
        printer.println(level, tag == null ? logConfiguration.tag : tag, msg);
    }

    /**
     * Print a message as it is.
     */
    void println(int priority, String tag, String message) {
        println(priority, tag, message, null);
    }

    /**
     * Print pretty json at DEBUG level.
     */
    void json(String tag, String json) {
        // Formatting happens here, before the level check in println, so the JSON is formatted
        // even when DEBUG is filtered out; xml below works the same way.
        println(android.util.Log.DEBUG, tag, jsonFormatter.format(json));
    }

    /**
     * Print pretty xml at DEBUG level.
     */
    void xml(String tag, String xml) {
        println(android.util.Log.DEBUG, tag, xmlFormatter.format(xml));
    }

    /**
     * The throwable's stack trace (with its causes) as text, "" for null.
     */
    static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // The flush moves any buffered text into the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
