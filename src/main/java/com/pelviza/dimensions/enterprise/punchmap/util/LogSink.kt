package com.pelviza.dimensions.enterprise.punchmap.util

/**
 * Punch Map internal logging
 *
 */
interface LogSink {
    /**
     * Interface for writing out logs to the SDK
     *
     * @param message The log message to be written to the SDK
     */
    fun write(message: String?)

}
