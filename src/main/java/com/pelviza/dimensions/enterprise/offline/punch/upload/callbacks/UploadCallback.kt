/*
 * Maps the punch import's HTTP answer onto an UploadResult and resumes the suspended upload with
 * it. The request processor picks onSuccess or onError, and this class only splits success by
 * status code.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks

import android.content.Context
import com.pelviza.dimensions.enterprise.net.ResponseHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the upload with the outcome of the punch import: 2xx is a success, 207 (Multi-Status:
 * the server refused some of the punches) a partial success, any other answer a failure.
 */
class UploadCallback(private val continuation: Continuation<UploadResult>) : ResponseHandler<String> {

    sealed class UploadResult {
        object UploadSuccess : UploadResult()
        object UploadPartialSuccess : UploadResult()
        object UploadFailure : UploadResult()
    }

    /**
     * Only 207 is singled out: 200, 204 or any other code delivered to onSuccess gives
     * UploadSuccess.
     */
    override fun onSuccess(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(if (respcode == 207) UploadResult.UploadPartialSuccess else UploadResult.UploadSuccess)

    /**
     * The status code and body are ignored here; every error is a plain UploadFailure.
     */
    override fun onError(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(UploadResult.UploadFailure)

    // The processors answer with onSuccess or onError only.
    override fun onCancel(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
    }

    override fun onRetry(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
    }
}
