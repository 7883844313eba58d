package com.britenia.libs.qlog.printer;

import com.britenia.libs.qlog.DefaultFactory;
import com.britenia.libs.qlog.flattener.Flattener;

/**
 * 规范打印对象
 * 
 *
 */
public abstract class FinePrinter implements Printer {
    /** adds the log header to each line */
    private final Flattener flattener = DefaultFactory.createFlattener();

    /**
     * Each printer gets its own flattener.
     */
    @Override
    public void println(int level, String tag, String message) {
        // The timestamp is taken when this printer runs, so each line gets its own header.
        println(flattener.flatten(System.currentTimeMillis(), level, tag, message));
    }

    /**
     * Print the pretty log
     *
     * @param prettyLog the pretty log to print
     */
    public abstract void println(CharSequence prettyLog);
}
