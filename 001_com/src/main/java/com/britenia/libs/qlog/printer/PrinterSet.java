/*
 * Fans one log call out to several printers in the order they were passed; an empty set prints
 * nothing.
 */
package com.britenia.libs.qlog.printer;

/**
 * 多个打印对象的组合, 每条日志交给其中每一个打印
 */
public class PrinterSet implements Printer {

    private final Printer[] printers;

    public PrinterSet(Printer... printers) {
        this.printers = printers;
    }

    /**
     * Prints to each printer in order.
     */
    @Override
    public void println(int level, String tag, String message) {
        for (Printer printer : printers) {
            printer.println(level, tag, message);
        }
    }
}
