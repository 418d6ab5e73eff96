package com.pelviza.dimensions.enterprise.offline.punch.upload.callbacks

import android.content.Context
import com.pelviza.dimensions.enterprise.net.ResponseHandler
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the upload with the outcome of the punch import: a success answer that lists punches in
 * "errors" is a partial success; any other answer is a failure.
 */
class UploadCallback(private val continuation: Continuation<UploadResult>) : ResponseHandler<String> {

    sealed class UploadResult {
        object UploadSuccess : UploadResult()
        object UploadPartialSuccess : UploadResult()
        object UploadFailure : UploadResult()
    }

    override fun onSuccess(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) {
        val errors = try {
            JSONObject(data ?: "").optJSONArray("errors")?.length() ?: 0
        } catch (e: Exception) {
            0
        }
        continuation.resume(if (errors > 0) UploadResult.UploadPartialSuccess else UploadResult.UploadSuccess)
    }

    override fun onError(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(UploadResult.UploadFailure)

    override fun onCancel(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(UploadResult.UploadFailure)

    override fun onRetry(requestId: Long, data: String?, respcode: Int, context: Context?, requestURI: String?) =
        continuation.resume(UploadResult.UploadFailure)
}
