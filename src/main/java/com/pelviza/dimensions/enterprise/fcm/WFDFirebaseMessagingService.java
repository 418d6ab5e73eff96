/*
 * Receives Firebase push messages and turns each into PushData through FcmMessagingService. It
 * then either shows a notification at once through NotificationUtils or hands the data to a
 * NotificationImageFetchTask on a new thread. The protected factory methods create every
 * collaborator, so a subclass can replace the parser, the notification manager or the download
 * thread.
 */
package com.pelviza.dimensions.enterprise.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;
import com.pelviza.dimensions.enterprise.notification.image.NotificationImageFetchTask;
import com.pelviza.dimensions.enterprise.push2.PushData;
import com.pelviza.dimensions.enterprise.security.FcmMessagingService;

/**
 * <p>
 * This class parses the message, decides whether to show a push notification
 * displaying an image or not and call the service to fetch the image for the notificaiton
 */
public class WFDFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "WFDFirebaseMessagingService::";

    protected void startImageDownload(Context context, PushData msgBean) {
        // Each call starts a new, unpooled thread and returns without waiting for it.
        createDownloadThread(context, msgBean).start();
    }

    protected void showNotification(Context context, PushData msgBean) {
        getNotificationManager().showPushNotification(context, msgBean, null);
    }

    protected Thread createDownloadThread(Context context, PushData msgBean) {
        return new Thread(new NotificationImageFetchTask(context, msgBean, NetworkFactory.Companion.getInstance()));
    }

    protected NotificationUtils getNotificationManager() {
        return NotificationUtils.getInstance();
    }

    protected FcmMessagingService createMessageParser() { return new FcmMessagingService(); }

    protected FcmMessage wrapMessage(RemoteMessage remoteMessage) {

        return new RemoteFcmMessage(remoteMessage);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        FcmMessage message = wrapMessage(remoteMessage);
        LogFacade.verbose(TAG + "From senderID: " + message.getSenderId());

        FcmMessagingService parser = createMessageParser();
        // When the parser returns null, nothing is shown.
        PushData msgBean =  parser.getPushData(message);

        if(msgBean != null) {
            String imageGuid = msgBean.getValue("image-guid");
            String imageUrl = msgBean.getValue("image-url");
            String authToken = msgBean.getValue("remote-access-token");
            // All three image values must be present and non-empty for an image fetch; if any is
            // missing or empty, the notification is shown directly instead.
            if (imageGuid == null || imageGuid.isEmpty() || authToken == null || authToken.isEmpty() || imageUrl == null || imageUrl.isEmpty()) {
                showNotification(this, msgBean);
            } else {
                startImageDownload(this, msgBean);
            }
        }
    }

    /**
     * @param token updated token
     */
    @Override
    public void onNewToken(@NonNull String token) {

        // The token is masked before logging, and with FileLogger an info message reaches only the
        // trace file.
        LogFacade.info(TAG + "OnNewToken was called. Refreshed token: " + LogFacade.maskSecret(token));

    }
}
