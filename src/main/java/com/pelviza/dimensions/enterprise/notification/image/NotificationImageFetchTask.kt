package com.pelviza.dimensions.enterprise.notification.image

import android.content.Context
import com.pelviza.dimensions.enterprise.WFDimensions
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.push2.PushData
import com.pelviza.dimensions.enterprise.net.InputStreamRequest
import com.pelviza.dimensions.enterprise.net.RelativeUrlException
import com.pelviza.dimensions.enterprise.network.NetworkFactory
import com.pelviza.dimensions.enterprise.notification.NotificationUtils

/**
 * Constructor
 *
 * @param context the application context (never null)
 * @param msgBean the PushData object (never null)
 * @param sessionFactory the NetworkFactory object (never null)
 */
internal open class NotificationImageFetchTask(
    private val context: Context, private val msgBean: PushData, private val sessionFactory: NetworkFactory
) :
    Runnable {

    override fun run() {
        // Lowers the priority of whichever thread runs this task, and the change stays on that
        // thread after run returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        try {

            /*
             * read the message body and make a image download attempt -- if we can't make a relative url this will throw an
             * exception and fall through to the RelativeUrlException catch block
             */
            val imageUrl = msgBean.getValue("image-url")
            LogFacade.verbose("${LOG_PREFIX}Attempting to download the image from: url = $imageUrl")

            val request = createRequest(imageUrl)
            val headers = HashMap<String, String>()
            // The access token from the push payload is sent as a request header.
            headers["remote-access-token"] = msgBean.getValue("remote-access-token")
            // From here on the response handler posts the notification. This method posts it
            // itself only when an exception is thrown before or during fetch.
            request.fetch(NotificationImageResponseHandler(context, msgBean), headers)
        } catch (e: RelativeUrlException) {
            LogFacade.errorWithException("${LOG_PREFIX}Failed to to download the image.", e)
            getNotificationBuilder().showPushNotification(context, msgBean, null)
        } catch (e: Exception) {
            LogFacade.errorWithException("${LOG_PREFIX}Unexpected exception: ", e)
            getNotificationBuilder().showPushNotification(context, msgBean, null)
        }

    }

    @Throws(RelativeUrlException::class)
    open fun createRequest(url: String?): InputStreamRequest {
        // The guid is appended as a query parameter. For example, "/images/x" with guid "g1" gives
        // "/images/x?guid=g1".
        return sessionFactory.createInputStreamRequest(
            WFDimensions.getInstance(), url + "?guid=" + msgBean.getValue("image-guid")
        )
    }

    open fun getNotificationBuilder(): NotificationUtils {
        return NotificationUtils.getInstance()
    }

    companion object {
        private const val LOG_PREFIX = "NotificationImageFetchTask::"
    }
}
