package com.pelviza.dimensions.enterprise.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.security.WFDUtils;

/**
 * Used to simplify Broadcast Receivers used in the plugin. This class sets up a
 * common approach to determine if a broadcast should be processed and what to
 * do with it.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    /**
     * Protected so a subclass can supply a different WFDUtils instance.
     */
    protected WFDUtils getWfdUtils(){
        return WFDUtils.getInstance();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Filtering happens before init, so broadcasts the subclass ignores never initialize
        // WFDUtils.
        if(shouldHandle(intent)){
            // Passes the application context, which outlives this receiver call, to the shared
            // WFDUtils instance.
            getWfdUtils().init(context.getApplicationContext());
            handleReceive(context, intent);
        }
    }

    /**
     * Children override to detect if a result should be processed.
     *
     * @param intent the received intent
     * @return true if onReceive should proceed
     */
    protected abstract boolean shouldHandle(@NonNull Intent intent);

    /**
     * Called from onReceive to trigger handling of the callback.
     *
     * @param context the receiver context
     * @param intent the received intent
     */
    protected abstract void handleReceive(@NonNull Context context, @NonNull Intent intent);

}
