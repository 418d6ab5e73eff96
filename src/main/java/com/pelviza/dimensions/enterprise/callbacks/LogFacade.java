/*
 * Static entry points that forward each call to the Logger held by ServiceLocator, always passing
 * APP_TAG as the tag. The Logger is looked up on every call, so one installed with setLogger takes
 * effect immediately.
 */
package com.pelviza.dimensions.enterprise.callbacks;

/**
 * Convenience class for logging through the configured {@link Logger}.
 */
public final class LogFacade {

    /**
     * Public and not final, so any code can change the tag for all later calls; the default
     * FileLogger passes the tag only to the Android log, never into the trace file.
     */
    public static String APP_TAG = "SampleApp";

    private LogFacade() {
    }

    /**
     * Verbose log.
     *
     * @param message Message to log
     */
    public static void verbose(String message) {
        getLogger().verbose(APP_TAG, message);
    }

    /**
     * Log an Error
     *
     * @param message Error Message
     */
    public static void error(String message) {
        getLogger().error(APP_TAG, message);
    }

    /**
     * Log an error
     *
     * @param message Error Message
     * @param t Exception Throwable
     */
    public static void errorWithException(String message, Throwable t) {
        getLogger().errorWithException(APP_TAG, message, t);
    }

    /**
     * @return instance of Logger
     */
    private static Logger getLogger() {
        return ServiceLocator.getLogger();
    }

    /**
     * Obscure any manner of fields in the JSON payload from being printed in the trace file.
     *
     * @param varName Name of field to mask
     * @param payload The json payload that holds {@code varName}
     * @return Masked result containing {@code varName}
     */
    public static String maskField(String varName, String payload) {
        // With FileLogger, only fields written as "name":"value" without spaces are matched, and
        // if masking fails the whole payload is masked with maskSecret.
        return getLogger().maskField(varName, payload);
    }

    /**
     * Warning messages
     *
     * @param message Warning Message
     */
    public static void warn(String message) {
        getLogger().warn(APP_TAG, message);
    }

    /**
     * Mask a secret. Mask a non-null secret string if the WFD mobile App is not in debuggable mode.
     *
     * @param str The string to be masked
     * @return masked string. For example: "24DC11F11C3E764AA4C03958DA8CF976CD8D8FF49521DE9314319A8CCE6A8D04", the result can be "24D***D04"
     */
    public static String maskSecret(String str) {
        return getLogger().maskSecret(str);
    }

    /**
     * Debug messages.
     *
     * @param message Message to log
     */
    public static void debug(String message) {
        // With FileLogger, debug, verbose and warn, like info, reach only the trace file and are
        // dropped while tracing is off.
        getLogger().debug(APP_TAG, message);
    }

    /**
     * Informational messages, will only be logged during Trace.
     *
     * @param message Informational message
     */
    public static void info(String message) {
        getLogger().info(APP_TAG, message);
    }

    /**
     * Fatal message, always logged
     *
     * @param message Fatal Message
     */
    public static void fatal(String message) {
        getLogger().fatal(APP_TAG, message);
    }

}
