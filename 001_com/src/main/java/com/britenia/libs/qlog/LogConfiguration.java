/*
 * Immutable logging settings assembled through the nested Builder, which starts from the default
 * tag and the lowest possible level and is copied field by field into the final object by the
 * private constructor. Logger reads tag and calls isLoggable for every message, and
 * getObjectFormatter resolves a formatter by walking the object's class chain against the built-in
 * table.
 */
package com.britenia.libs.qlog;

import com.britenia.libs.qlog.formatter.message.object.ObjectFormatter;

/**
 * Settings of the X-LOG module: the tag used when a call gives none and the lowest level that is
 * logged. Built with builder(), then init() starts XLog with it.
 */
public class LogConfiguration {

    /* default tag when the builder is given none */
    private static final String DEFAULT_TAG = "X-LOG";

    /* tag of calls made without a tag */
    public final String tag;
    /* messages below this level are dropped */
    public final int logLevel;

    /**
     * Only Builder.build() reaches this constructor, so each configuration is a snapshot, and
     * later builder changes do not affect it.
     */
    private LogConfiguration(Builder builder) {
        this.tag = builder.tag;
        this.logLevel = builder.logLevel;
    }

    /**
     * Create a builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initialize XLog with this configuration and the default printer. Call it once.
     */
    public void init() {
        XLog.init(this);
    }

    /**
     * Whether a message of the level is logged.
     *
     * @param level level, see android.util.Log
     * @return true if level is at least the configured log level
     */
    public boolean isLoggable(int level) {
        return level >= logLevel;
    }

    /**
     * Find the built-in formatter for the object's class (or one of its superclasses), e.g. the
     * Bundle or Intent formatter.
     *
     * @param object the object
     * @return the formatter, or null if there is none or the object is null
     */
    public ObjectFormatter getObjectFormatter(Object object) {
        if (object == null) {
            return null;
        }
        // The exact class is looked up first, then each superclass up to Object, so a subclass of
        // Intent gets the Intent formatter. Interfaces are not checked, and the first match wins.
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            ObjectFormatter<?> formatter = DefaultFactory.builtinObjectFormatters().get(clazz);
            if (formatter != null) {
                return formatter;
            }
        }
        return null;
    }

    /**
     * Builder of LogConfiguration. By default the tag is "X-LOG" and every level is logged.
     */
    public static class Builder {
        private String tag = DEFAULT_TAG;
        /**
         * Integer.MIN_VALUE makes isLoggable true for every int level, since no level is smaller.
         */
        private int logLevel = Integer.MIN_VALUE;

        /**
         * Set the tag of calls made without a tag.
         */
        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Set the lowest level that is logged; Integer.MIN_VALUE logs everything.
         */
        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(this);
        }
    }
}
