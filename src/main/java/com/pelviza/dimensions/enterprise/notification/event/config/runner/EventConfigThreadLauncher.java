/*
 * Starts each configuration step on a fresh thread: retrieveConfiguration runs
 * RetrieveEventConfigTask and saveConfiguration runs SaveEventConfigTask. Both return as soon as
 * the thread starts, without waiting for it to finish.
 */
package com.pelviza.dimensions.enterprise.notification.event.config.runner;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.notification.event.config.RetrieveEventConfigTask;
import com.pelviza.dimensions.enterprise.notification.event.config.SaveEventConfigTask;

public class EventConfigThreadLauncher extends PushEventConfiguration {

    @Override
    public void retrieveConfiguration(@NonNull final String csrfToken) {
        createRetrieveThread(csrfToken).start();
    }

    @Override
    public void saveConfiguration(String eventResponse) {
        createSaveThread(eventResponse).start();
    }

    /**
     * The thread factories are protected so subclasses can supply their own threads, which the
     * methods above then start.
     */
    protected Thread createRetrieveThread(String csrfToken) {
        return new Thread(new RetrieveEventConfigTask(csrfToken));
    }

    protected Thread createSaveThread(String eventResponse) {
        return new Thread(new SaveEventConfigTask(eventResponse));
    }
}
