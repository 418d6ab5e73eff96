package com.pelviza.dimensions.enterprise.callbacks

import com.pelviza.dimensions.enterprise.punchmap.util.LogSink

/**
 * Implementation of [LogSink] which forwards logs to the internal logging facade.
 */
class ForwardingListener : LogSink {
    /**
     * Messages are passed on unchanged at verbose level, including null ones.
     */
    override fun write(message: String?) = LogFacade.verbose(message)
}
