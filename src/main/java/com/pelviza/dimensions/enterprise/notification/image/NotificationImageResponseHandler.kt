/*
 * Turns the outcome of an image download into a push notification. On success the stream is
 * decoded into a bitmap and passed to showPushNotification. On an error, or if decoding throws,
 * the notification is shown with a null image instead. The retry and cancel callbacks do nothing,
 * so neither of those paths shows a notification.
 */
package com.pelviza.dimensions.enterprise.notification.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.push2.PushData
import com.pelviza.dimensions.enterprise.net.ResponseHandler
import com.pelviza.dimensions.enterprise.notification.NotificationUtils
import java.io.InputStream

open class NotificationImageResponseHandler
/**
 * Constructor.
 *
 * @param msgBean the PushData object (never null)
 */
    (private val context: Context, private val msgBean: PushData) : ResponseHandler<InputStream> {

    // This is the fallback path: the message still reaches the user, only without an image.
    override fun onError(id: Long, response: InputStream?, code: Int, tag: Context?, source: String?) {
        LogFacade.error("${LOG_PREFIX}Request failed: {id:$id, code:$code, response:$response}")
        LogFacade.warn("${LOG_PREFIX}Creating push notification without image.")
        getNotificationBuilder().showPushNotification(context, msgBean, null)
    }

    override fun onSuccess(id: Long, response: InputStream?, code: Int, tag: Context?, source: String?) {
        LogFacade.verbose("${LOG_PREFIX}Request was successful: {id:$id, code:$code, response:$response}")
        try {
            // BitmapFactory.decodeStream returns null when the data cannot be decoded, so that
            // case passes a null bitmap here rather than reaching the catch.
            val bitmap = decodeBitmap(response)
            LogFacade.warn("${LOG_PREFIX}Creating push notification with image.")
            getNotificationBuilder().showPushNotification(context, msgBean, bitmap)
        } catch (e: Exception) {
            LogFacade.errorWithException("${LOG_PREFIX}Error parsing image. Creating push notification without image.", e)
            getNotificationBuilder().showPushNotification(context, msgBean, null)
        }

    }

    override fun onRetry(id: Long, response: InputStream?, code: Int, tag: Context?, source: String?) {

    }

    override fun onCancel(id: Long, response: InputStream?, code: Int, tag: Context?, source: String?) {

    }

    // This is open so that decoding and the NotificationUtils singleton below can be replaced, for
    // example by a subclass.
    open fun decodeBitmap(response: InputStream?): Bitmap? {
        return BitmapFactory.decodeStream(response)
    }

    open fun getNotificationBuilder(): NotificationUtils {
        return NotificationUtils.getInstance()
    }

    companion object {
        private const val LOG_PREFIX = "NotificationImageFetchHTTPResponseHandler::"
    }

}
