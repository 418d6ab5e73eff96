/*
 * Contract that LogFacade forwards to: the level methods take a tag and a message, the tracing
 * methods control a trace file, and the mask methods hide secret values before they are logged.
 */
package com.pelviza.dimensions.enterprise.callbacks;

/**
 * This is the interface that you should implement if you want to replace the default
 * logger implementation.  Use this to create your own custom logging behavior from
 * calling code.
 */
public interface Logger {

    void warn(String logTag, String message);
    void fatal(String logTag, String message);
    void errorWithException(String logTag, String message, Throwable t);

    boolean hasTraceFile();
    String getTraceFilePath();

    void verbose(String logTag, String message);
    boolean isTracingEnabled();
    void stopTracing();
    /**
     * In FileLogger, this string is the passcode the trace key is derived from.
     */
    void startTracing(String userProvidedString);

    void debug(String logTag, String message);
    void info(String logTag, String message);
    void error(String logTag, String message);

    String maskField(String fieldName, String message);
    String maskSecret(String message);
}
