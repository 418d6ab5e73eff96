package com.pelviza.dimensions.enterprise.offline;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.MessageListener;
import com.pelviza.dimensions.enterprise.message.RebootMessage;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Provides time stamp functionality for when a user clocks in, and the data
 * needs to upload at a later time
 */
public class OfflineManager implements MessageListener {
    /**
     * Created eagerly with a private constructor, so every caller shares this one instance and its
     * data store.
     */
    static OfflineManager instance = new OfflineManager();
    private String logPrefix = "OfflineMgr::";
    private static final String BOOT_TIME_KEY = "BOOT_TIME";
    /** Both clocks are read a moment apart and time sync moves the wall clock a little. */
    private static final long BOOT_TIME_TOLERANCE_MS = 60_000L;

    private OfflineManager() {
    }
    
    public static OfflineManager getInstance() {
        return instance;
    }

    @Override
    public List<Class<? extends Message>> getMessageClasses() {
        // Reboot messages, and the launch messages that tell of a reboot.
        return Arrays.asList(RebootMessage.class, AppLaunchMessage.class);
    }
    
    /**
     * Return the current time in ms. Used to allow unit testing for class.
     * 
     * @return the current time in ms
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    
    /**
     * Get a reference to the local datastore for managing time
     * 
     * @return the local datastore
     */
    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }
    
    /**
     * Clearing only the reboot flag lets the next uptime-based timestamp be verified again, if the
     * stored times allow it.
     */
    public void clearOfflineState() {
        getDataStore().clearRebootFlag();
    }

    /**
     * Returns the time stamp to use for the upload of the data, as well as
     * flag whether or not the time has been verified
     * 
     * @param deviceUptimeAtPunchMS is the time in ms of the punches upload based on boot time
     * @return TimestampResult containing the timestamp in ms, and a flag if the timestamp is verified
     */
    public TimestampResult getTimestampFromDeviceUptime(long deviceUptimeAtPunchMS) {
        // The checks below run in order and the first one that fails picks the log message; only
        // when none fails is the timestamp derived from the stored values.
        long serverTimeAtUploadMS = getDataStore().getLastUpdateTime();
        long deviceUptimeAtUploadMS = getDataStore().getDeviceUptime();
        long punchToUploadMS = deviceUptimeAtPunchMS - deviceUptimeAtUploadMS;

        boolean verified = false;
        
        // check if a reboot occurred since login
        boolean rebootSinceLogin = getDataStore().hasRebootFlag();
        // A reboot since login is checked first because device uptime restarts at boot, so uptime
        // values from before it cannot be compared with ones after it.
        if (rebootSinceLogin) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because of reboot since last login.");
        } else  if (punchToUploadMS <= 0) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because device uptime not available.");
        } else if (deviceUptimeAtUploadMS == -1L ||
                serverTimeAtUploadMS <= 0L ) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because logon times not available.");
        } else {
            LogFacade.warn(logPrefix + "TimeStamp - using server time. " + punchToUploadMS/1000 + " seconds since login.");
            verified = true;
        }
        
        // upload time
        long punchUploadTime = currentTimeMillis();
        
        // determine punch timestamp
        long timestamp = punchUploadTime;
        // When any check fails, the current device time at upload is used instead.
        if (verified) {
            timestamp = serverTimeAtUploadMS + punchToUploadMS;
        } 

        return new TimestampResult(timestamp, verified);        
    }
    
    /**
     * Returns the timestamp for a set of punches based on server time, or defaults
     * to the given default punch time if the server time cannot be used.
     * 
     * @param serverTimeAtUploadMS is the server's time in ms at punches upload
     * @param deviceUptimeAtUploadMS is the device's uptime in ms at punches upload
     * @param defaultPunchTimeMS is the timestamp in ms used when the server time cannot be used
     * @param deviceUptimeAtPunchMS is the device's uptime in ms at punch time
     * @param rebootSincePunch is true if a reboot occurred since the punches were added
     * @return TimestampResult containing the timestamp in ms, and a flag if the timestamp is verified
     */
    public TimestampResult getTimestampFromServerTime(long serverTimeAtUploadMS,
            long deviceUptimeAtUploadMS, long defaultPunchTimeMS, long deviceUptimeAtPunchMS, boolean rebootSincePunch) {
        // calculate the difference between device timestamp of punch and device timestamp of uploaded punches
        long punchToUploadMS = deviceUptimeAtUploadMS - deviceUptimeAtPunchMS;

        boolean verified = false;
        
        // Checks run in order and the first failure decides the message. A reboot wins over all
        // others because uptime restarts at boot.
        if (rebootSincePunch) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because of reboot since last login.");
        } else if (serverTimeAtUploadMS <= 0) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because server time is not available.");
        } else if (punchToUploadMS <= 0) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because device uptime at punch is greater than at submission.");
        } else if (serverTimeAtUploadMS <= punchToUploadMS ) {
            LogFacade.warn(logPrefix + "TimeStamp - using device time because server time is less than difference between punch and submission.");
        } else {
            LogFacade.warn(logPrefix + "TimeStamp - using server time. " + punchToUploadMS/1000 + " seconds before submission.");
            verified = true;
        }

        // determine the timestamp for the first punch
        long timeStamp = defaultPunchTimeMS;
        // Example: server time 10,000,000, uptime at upload 500,000, uptime at punch 200,000 gives
        // a gap of 300,000 and a timestamp of 9,700,000.
        if (verified) {
            timeStamp = serverTimeAtUploadMS - punchToUploadMS;
        } 
        
        return new TimestampResult(timeStamp, verified);
    }
    
    public void onMessage(RebootMessage message) {
        // Servers are flagged first, then users, so all stored data is marked for device-time
        // fallback.
        LogFacade.warn(logPrefix + "Device reboot. Setting reboot flags.");
        LogFacade.verbose(logPrefix + "Setting reboot flag for servers.");
        getDataStore().setRebootFlagOnAllServers();

        message.getRebootTimeMS();

        LogFacade.verbose(logPrefix + "Setting reboot flag for existing punches.");
        getDataStore().setRebootFlagForAllUsers();
    }

    /**
     * Keeps the boot time (wall clock - elapsed realtime) of each launch. When it differs from the
     * previous launch's, the device was rebooted in between: a RebootMessage is posted.
     */
    public void onMessage(AppLaunchMessage message) {
        long bootTimeMS = message.getBootTimeMS();
        String lastBootTime = getDataStore().getToken(BOOT_TIME_KEY);
        getDataStore().putToken(BOOT_TIME_KEY, Long.toString(bootTimeMS));
        if (!lastBootTime.isEmpty() && Math.abs(bootTimeMS - Long.parseLong(lastBootTime)) > BOOT_TIME_TOLERANCE_MS) {
            WFDUtils.getInstance().postMessage(new RebootMessage(bootTimeMS));
        }
    }
}
