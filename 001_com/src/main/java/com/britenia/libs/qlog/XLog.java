package com.britenia.libs.qlog;

import com.britenia.libs.qlog.formatter.message.object.ObjectFormatter;
import com.britenia.libs.qlog.printer.Printer;
import com.britenia.libs.qlog.printer.PrinterSet;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static entry point for all logging. init must run exactly once before any logging call, and
 * every call is forwarded to the single Logger it builds.
 */
public class XLog {
    /* the configuration of X-LOG module */
    static LogConfiguration sLogConfiguration;

    /* 日志初始化标识 */
    static AtomicBoolean sIsInitialized = new AtomicBoolean(false);
    /* the printer used to save or print the clean data */
    static Printer sPrinter;
    /* the actual logger, all X-LOG public function will call this logger to implement */
    private static Logger sLogger;

    /* private constructor */
    private XLog() {

    }

    /**
     * Initialize the X-LOG library.
     *
     * @param logConfiguration logConfiguration
     * @param printers printers
     */
    protected static void init(LogConfiguration logConfiguration, Printer... printers) {
        // A null configuration is rejected before the flag is set, so a failed call can still be
        // retried.
        if (logConfiguration == null) {
            throw new IllegalArgumentException("Please specify a LogConfiguration");
        }

        // getAndSet lets only the first caller through even if two threads race. Any later call
        // throws instead of replacing the printer or the logger.
        if (sIsInitialized.getAndSet(true)) {
            throw new RuntimeException("XLog is already initialized, do not initialize again");
        }

        sLogConfiguration = logConfiguration;

        // A null or empty printer list falls back to the default Android printer. One or more
        // printers are wrapped in a single PrinterSet.
        if (printers == null || printers.length == 0) {
            sPrinter = DefaultFactory.createPrinter();
        } else {
            sPrinter = new PrinterSet(printers);
        }

        // The Logger is built last, so that it gets both the configuration and the printer chosen
        // above.
        sLogger = new Logger(sLogConfiguration, sPrinter);
    }

    /**
     * Initialize check.
     */
    /* package */
    static void assertInitialization() {
        // Every logging call on the outer class runs this check first. Use before init therefore
        // fails with this message and not on a null logger.
        if (!sIsInitialized.get()) {
            throw new IllegalStateException("Do you forget to initialize XLog?");
        }
    }

    /**
     * Log a verbose message with optional format args.
     */
    public static void v(String message, Object... args) {
        v(null, message, args);
    }

    /**
     * Log a verbose message with optional format args.
     * Stringify the Throwable and attach to message
     */
    public static void v(String tag, String message, Throwable throwable, Object... args) {
        // The stack trace follows a newline after the message. For example, "load failed" becomes
        // "load failed\n" plus the trace, and a null message becomes "null\n" plus the trace.
        v(tag, message + '\n' + Logger.getStackTraceString(throwable), args);
    }

    /**
     * Log a verbose message with optional format args.
     */
    public static void v(String tag, String message, Object... args) {
        assertInitialization();
        sLogger.println(android.util.Log.VERBOSE, tag, message, args);
    }

    /**
     * Log a debug message with optional format args.
     */
    public static void d(String message, Object... args) {
        d(null, message, args);
    }

    /**
     * Log a debug message with optional format args.
     * Stringify the Throwable and attach to message
     */
    public static void d(String tag, String message, Throwable throwable, Object... args) {
        d(tag, message + '\n' + Logger.getStackTraceString(throwable), args);
    }

    /**
     * Log a debug message with optional format args.
     */
    public static void d(String tag, String message, Object... args) {
        assertInitialization();
        sLogger.println(android.util.Log.DEBUG, tag, message, args);
    }

    /**
     * Log a info message with optional format args.
     */
    public static void i(String message, Object... args) {
        i(null, message, args);
    }

    /**
     * Log a info message with optional format args.
     * Stringify the Throwable and attach to message
     */
    public static void i(String tag, String message, Throwable throwable, Object... args) {
        i(tag, message + '\n' + Logger.getStackTraceString(throwable), args);
    }

    /**
     * Log a info message with optional format args.
     */
    public static void i(String tag, String message, Object... args) {
        assertInitialization();
        sLogger.println(android.util.Log.INFO, tag, message, args);
    }

    /**
     * Log a warning message with optional format args.
     */
    public static void w(String message, Object... args) {
        // The first argument is passed on as the message with a null tag, as v, d, i and e do.
        w(null, message, args);
    }

    /**
     * Log a warning message with optional format args.
     * Stringify the Throwable and attach to message
     */
    public static void w(String tag, String message, Throwable throwable, Object... args) {
        w(tag, message + '\n' + Logger.getStackTraceString(throwable), args);
    }

    /**
     * Log a warning message with optional format args.
     */
    public static void w(String tag, String message, Object... args) {
        assertInitialization();
        sLogger.println(android.util.Log.WARN, tag, message, args);
    }

    /**
     * Log a error message with optional format args.
     */
    public static void e(String message, Object... args) {
        e(null, message, args);
    }

    /**
     * Log a error message with optional format args.
     * Stringify the Throwable and attach to message
     */
    public static void e(String tag, String message, Throwable throwable, Object... args) {
        e(tag, message + '\n' + Logger.getStackTraceString(throwable), args);
    }

    /**
     * Log a error message with optional format args.
     */
    public static void e(String tag, String message, Object... args) {
        assertInitialization();
        sLogger.println(android.util.Log.ERROR, tag, message, args);
    }

    /**
     * Formats a json content and print pretty.
     *
     * @param json the json content
     */
    public static void json(String json) {
        json(null, json);
    }

    /**
     * Formats a json content and print pretty.
     *
     * @param json the json content
     */
    public static void json(String tag, String json) {
        assertInitialization();
        sLogger.json(tag, json);
    }

    /**
     * Formats a xml content and print pretty.
     *
     * @param xml the xml content
     */
    public static void xml(String xml) {
        xml(null, xml);
    }

    /**
     * Formats a xml content and print pretty.
     *
     * @param xml the xml content
     */
    public static void xml(String tag, String xml) {
        assertInitialization();
        sLogger.xml(tag, xml);
    }

    /**
     * Log a message with a specified log level
     */
    public static void println(int priority, String tag, String message) {
        assertInitialization();
        sLogger.println(priority, tag, message);
    }

    /**
     * Stringify the object.
     *
     * @return the string
     */
    public static String toString(Object object) {
        assertInitialization();
        // A registered formatter for the object is used when one is found. Otherwise
        // String.valueOf is used, which gives "null" for null.
        ObjectFormatter objectFormatter = sLogConfiguration.getObjectFormatter(object);
        if (objectFormatter == null) {
            return String.valueOf(object);
        }
        return objectFormatter.format(object);
    }


    /* 对外调用的API类, 直接使用android原生Log的API方法名 */
    public static class Log {

        /**
         * Send a VERBOSE log message.
         *
         * @param tag     Used to identify the source of a log message. It usually identifies
         *                the class or activity where the log call occurs.
         * @param message The message you would like logged.
         */
        public static void v(String tag, String message) {
            // The explicit empty array selects the tag, message, args overload with no format
            // arguments.
            XLog.v(tag, message, new Object[0]);
        }

        /**
         * Send a VERBOSE log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message. It usually identifies
         *                  the class or activity where the log call occurs.
         * @param message   The message you would like logged.
         * @param throwable An exception to log
         */
        public static void v(String tag, String message, Throwable throwable) {
            XLog.v(tag, message, throwable, new Object[0]);
        }

        /**
         * Send a DEBUG log message.
         *
         * @param tag     Used to identify the source of a log message. It usually identifies
         *                the class or activity where the log call occurs.
         * @param message The message you would like logged.
         */
        public static void d(String tag, String message) {
            XLog.d(tag, message, new Object[0]);
        }

        /**
         * Send a DEBUG log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message. It usually identifies
         *                  the class or activity where the log call occurs.
         * @param message   The message you would like logged.
         * @param throwable An exception to log
         */
        public static void d(String tag, String message, Throwable throwable) {
            XLog.d(tag, message, throwable, new Object[0]);
        }

        /**
         * Send an INFO log message.
         *
         * @param tag     Used to identify the source of a log message. It usually identifies
         *                the class or activity where the log call occurs.
         * @param message The message you would like logged.
         */
        public static void i(String tag, String message) {
            XLog.i(tag, message, new Object[0]);
        }

        /**
         * Send an INFO log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message. It usually identifies
         *                  the class or activity where the log call occurs.
         * @param message   The message you would like logged.
         * @param throwable An exception to log
         */
        public static void i(String tag, String message, Throwable throwable) {
            XLog.i(tag, message, throwable, new Object[0]);
        }

        /**
         * Send a WARN log message.
         *
         * @param tag     Used to identify the source of a log message. It usually identifies
         *                the class or activity where the log call occurs.
         * @param message The message you would like logged.
         */
        public static void w(String tag, String message) {
            XLog.w(tag, message, new Object[0]);
        }

        /**
         * Send a WARN log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message. It usually identifies
         *                  the class or activity where the log call occurs.
         * @param message   The message you would like logged.
         * @param throwable An exception to log
         */
        public static void w(String tag, String message, Throwable throwable) {
            XLog.w(tag, message, throwable, new Object[0]);
        }

        /**
         * Send a WARN log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message.  It usually identifies
         *                  the class or activity where the log call occurs.
         * @param throwable An exception to log
         */
        public static void w(String tag, Throwable throwable) {
            // With an empty message, the logged text begins with a newline and then the stack
            // trace.
            XLog.w(tag, "", throwable, new Object[0]);
        }

        /**
         * Send an ERROR log message
         *
         * @param tag     Used to identify the source of a log message.  It usually identifies
         *                the class or activity where the log call occurs.
         * @param message The message you would like logged.
         */
        public static void e(String tag, String message) {
            XLog.e(tag, message, new Object[0]);
        }

        /**
         * Send an ERROR log message and log the exception.
         *
         * @param tag       Used to identify the source of a log message.  It usually identifies
         *                  the class or activity where the log call occurs.
         * @param message   The message you would like logged.
         * @param throwable An exception to log
         */
        public static void e(String tag, String message, Throwable throwable) {
            XLog.e(tag, message, throwable, new Object[0]);
        }

        /**
         * What a Terrible Failure: Report a condition that should never happen.
         * The message is logged at level ERROR.
         * @param tag Used to identify the source of a log message.
         * @param msg The message you would like logged.
         *
         */
        public static void wtf(String tag, String msg)
        {
            // wtf has no level of its own and always logs at ERROR.
            e(tag, msg);
        }

        /**
         * What a Terrible Failure: Report a condition that should never happen.
         * The exception is logged at level ERROR.
         * @param tag Used to identify the source of a log message.
         * @param tr An exception to log
         *
         */
        public static void wtf(String tag, Throwable tr)
        {
            wtf(tag, "", tr);
        }

        /**
         * What a Terrible Failure: Report a condition that should never happen.
         * The message and the exception are logged at level ERROR.
         * @param tag Used to identify the source of a log message.
         * @param msg The message you would like logged.
         * @param tr An exception to log
         *
         */
        public static void wtf(String tag, String msg, Throwable tr)
        {
            e(tag, msg, tr);
        }

        /**
         * Log a message with a specified priority
         *
         * @param priority a constant that identify priority of message, such as DEBUG,
         *                 INFO, WARN, ERROR
         */
        public static void println(int priority, String tag, String message) {
            // No init check runs here, so XLog must already be initialized.
            sLogger.println(priority, tag, message);
        }

        /**
         * Checks to see whether or not a log for the specified tag is loggable
         * @param level priority of message, such as DEBUG,
         *                 INFO, WARN, ERROR
         * @return true, if log enabled, otherwise false
         */
        public static boolean isLoggable(String tag, int level) {
            // The tag is ignored and only the level is checked against the configuration.
            return sLogConfiguration.isLoggable(level);
        }

        /**
         * Get the stack trace of the throwable as a string.
         * @return  A string description of the exception and its stack trace.
         */
        public static String getStackTraceString(Throwable throwable) {
            // This needs no initialization because it only calls a static Logger helper.
            return Logger.getStackTraceString(throwable);
        }
    }
}
