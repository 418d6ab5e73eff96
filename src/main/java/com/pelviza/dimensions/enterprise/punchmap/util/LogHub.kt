package com.pelviza.dimensions.enterprise.punchmap.util

/**
 * Bridge between internal code and host code.<br></br><br></br>
 *
 * In order to work correctly, requires that [.setSink]
 * be called at some point on the host device.  For example:
 *
 * <pre>
 * LogHub.log("Something happened", TAG);
</pre> *
 *
 */
object LogHub {


    /**
     * Get the log sink
     *
     * @return A reference to the instance of a [LogSink] included in [.setSink]
     */
    @JvmStatic
    var sink: LogSink? = null
        /**
         * The sink can only be changed through setSink, so every caller shares the one sink
         * installed there.
         */
        private set

    /**
     * Implement with a [LogSink] to get an external tool to receive logs from the app.
     *
     *
     * If it is intended to just have a global point of reference for logs, it is up to the caller to
     * handle the <em>source</em> of the logs.  Any consumer of the logs should be able to get all this
     * information from the single point being passed.
     *
     * @param sink the [LogSink] that receives the logs, or null to stop forwarding them
     */
    @JvmStatic
    fun setSink(sink: LogSink?) {
        // Passing null stops forwarding; later log calls are dropped.
        LogHub.sink = sink
    }

    /**
     * Forwards the message to the sink, if any, as "logPrefix::message".
     */
    @JvmStatic
    fun log(message: String, logPrefix: String) {
        // With no sink set the message is discarded silently. For example, log("Started", "Map")
        // writes "Map::Started".
        this.sink?.write("$logPrefix::$message")
    }

    // Nothing to reset.
    @JvmStatic
    fun reset() {}

}
