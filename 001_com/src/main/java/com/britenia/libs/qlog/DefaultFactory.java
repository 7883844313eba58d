package com.britenia.libs.qlog;

import android.content.Intent;
import android.os.Bundle;

import com.britenia.libs.qlog.flattener.DefaultFlattener;
import com.britenia.libs.qlog.flattener.Flattener;
import com.britenia.libs.qlog.formatter.message.json.DefaultJsonFormatter;
import com.britenia.libs.qlog.formatter.message.json.JsonFormatter;
import com.britenia.libs.qlog.formatter.message.object.BundleFormatter;
import com.britenia.libs.qlog.formatter.message.object.IntentFormatter;
import com.britenia.libs.qlog.formatter.message.object.ObjectFormatter;
import com.britenia.libs.qlog.formatter.message.xml.DefaultXmlFormatter;
import com.britenia.libs.qlog.formatter.message.xml.XmlFormatter;
import com.britenia.libs.qlog.printer.AndroidPrinter;
import com.britenia.libs.qlog.printer.Printer;

import java.util.HashMap;
import java.util.Map;

/**
 * DefaultFactory class
 */
public class DefaultFactory {
    /* The default log file max size, the unit is B. */
    private static final long DEFAULT_LOG_FILE_MAX_SIZE = 1024L * 1024L;
    /* The default log file name. */
    private static final String DEFAULT_LOG_FILE_NAME = "log";
    /* The built-in object formatters */
    static final Map<Class<?>, ObjectFormatter<?>> objectFormatters =
            new HashMap<>();

    /* initial object formatters */
    static {
        // The map is filled once when the class loads, with one shared formatter for Bundle and
        // one for Intent.
        objectFormatters.put(Bundle.class, new BundleFormatter());
        objectFormatters.put(Intent.class, new IntentFormatter());
    }

    /**
     * Create a JsonFormatter to format message whose type is json.
     *
     * @return the JsonFormatter
     */
    public static JsonFormatter createJsonFormatter() {
        // Each call builds a new instance, so callers that want a single shared formatter must
        // keep the one they get.
        return new DefaultJsonFormatter();
    }

    /**
     * Create a XmlFormatter to format message whose type is xml.
     *
     * @return the XmlFormatter
     */
    public static XmlFormatter createXmlFormatter() {
        return new DefaultXmlFormatter();
    }

    /**
     * Create a Flattener to merge time, level, tag and message into a single CharSequence.
     *
     * @return the Flattener
     */
    public static Flattener createFlattener() {
        return new DefaultFlattener();
    }

    /**
     * Create a printer.
     *
     * @return the printer
     */
    public static Printer createPrinter() {
        return new AndroidPrinter();
    }

     /**
     * Return the built-in object formatters.
     *
     * @return the object formatters.
     */
    public static Map<Class<?>, ObjectFormatter<?>> builtinObjectFormatters() {
        // This returns the same static map, not a copy, so anything a caller puts in it applies to
        // every later lookup.
        return objectFormatters;
    }
}
