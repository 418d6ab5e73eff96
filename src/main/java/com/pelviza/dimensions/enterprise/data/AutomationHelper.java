/*
 * Holds fixed Wi-Fi, location, accuracy and EMM dictionary presets that automation sets through
 * runCommand and later reads back through the getters. A single shared instance keeps each preset
 * together with a flag saying whether it is currently set. runCommand maps a command key to a
 * private setter, isCommandSet reports the flags, and each getter returns its value only when its
 * flag is set. isReleaseBuild gates runCommand, isCommandSet, log and the getters, so a plain
 * release build can neither set nor read any preset.
 */
package com.pelviza.dimensions.enterprise.data;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

public class AutomationHelper {

    /**
     * Command keys accepted by runCommand; isCommandSet has no flag for READ_APP_ID, so it treats
     * that key as unknown and returns false.
     */
    public static final String SET_WIFI_COMMAND = "SET_WIFI";
    public static final String SET_GEO_LOC_COMMAND = "SET_GEO_LOC";
    public static final String SET_GEO_ACCURACY_COMMAND = "SET_GEO_ACCURACY";
    public static final String SET_EMM_DICT_COMMAND = "SET_EMM_DICT";
    public static final String READ_APP_ID_COMMAND = "READ_APP_ID";
    private static final String LOG_PREFIX = "AutomationHelper::";
    private static final String RELEASE_BUILD_MESSAGE = "The current build is a release build," +
            " should not be calling AutomationHelper getter methods";
    /**
     * Eagerly created single instance; the state below is shared by every caller of getInstance
     * and is not synchronized.
     */
    private static final AutomationHelper INSTANCE = new AutomationHelper();
    /**
     * Each preset group has its own set flag, and the getters check the flag rather than the
     * value, so a null or 0.0 field is never read as "set".
     */
    private String ssid = null;
    private String bssid = null;
    private boolean wifiSet = false;

    private double geoLatitude = 0.0;
    private double geoLongitude = 0.0;
    private boolean geoSet = false;

    /**
     * -1 marks that no accuracy was chosen; accuracySet only becomes true together with a value of
     * 10, 100 or 250, so -1 is never returned.
     */
    private float geoAccuracy = -1;
    private boolean accuracySet = false;

    private String emmDict = null;
    private boolean emmDictSet = false;

    private AutomationHelper() {

    }

    /**
     * Codes "1" to "3" build a one-line JSON object keyed by the tenant URL key, with "2" and "3"
     * adding the organizational-device key as the string "false" or "true". Any other code clears
     * both the dictionary and its flag, so the flag ends true only for a known code.
     */
    private void setEmmDict(String dict) {
        emmDictSet = true;
        switch (dict) {
            case "1":
                emmDict = "{\"" + ConfigConstants.Keys.getTenantUrlKey() +
                        "\":\"https://adsi.maybe.noti\"}";
                break;
            case "2":
                emmDict = "{\"" + ConfigConstants.Keys.getTenantUrlKey() +
                        "\":\"https://adsi.maybe.noti\",\"" +
                        ConfigConstants.Keys.getOrganizationalDeviceKey() + "\":\"false\"}";
                break;
            case "3":
                emmDict = "{\"" + ConfigConstants.Keys.getTenantUrlKey() +
                        "\":\"https://adsi.maybe.noti\",\"" +
                        ConfigConstants.Keys.getOrganizationalDeviceKey() + "\":\"true\"}";
                break;
            default:
                emmDict = null;
                emmDictSet = false;
                break;
        }
    }

    /**
     * Maps codes "1", "2", "3" to 10, 100 and 250. An unknown code drops the flag but leaves the
     * previous accuracy in the field, and the getter then refuses to return it.
     */
    private void setGeoAccuracy(String accuracy) {
        accuracySet = true;
        switch (accuracy) {
            case "1":
                geoAccuracy = 10;
                break;
            case "2":
                geoAccuracy = 100;
                break;
            case "3":
                geoAccuracy = 250;
                break;
            default:
                accuracySet = false;
                break;
        }

    }

    /**
     * Codes "1" to "3" pick a fixed latitude/longitude pair. An unknown code clears the accuracy
     * flag as well as the location flag, so a bad location also invalidates an accuracy set
     * earlier.
     */
    private void setGeoLocation(String location) {
        geoSet = true;
        switch (location) {
            case "1":
                geoLatitude = 41.11111111;
                geoLongitude = -41.11111111;
                break;
            case "2":
                geoLatitude = 42.222222;
                geoLongitude = -42.222222;
                break;
            case "3":
                geoLatitude = 43.333333;
                geoLongitude = -43.333333;
                break;
            default:
                geoSet = false;
                accuracySet = false;
                break;
        }
    }

    /**
     * Codes "1" to "3" pick a fixed SSID and BSSID pair; any other code nulls both and clears the
     * flag.
     */
    private void setWifi(String ssidBssid) {
        wifiSet = true;
        switch (ssidBssid) {
            case "1":
                ssid = "ssidone";
                bssid = "01:01:01:01:01:01";
                break;
            case "2":
                ssid = "ssidtwo";
                bssid = "02:02:02:02:02:02";
                break;
            case "3":
                ssid = "ssidthree";
                bssid = "03:03:03:03:03:03";
                break;
            default:
                ssid = null;
                bssid = null;
                wifiSet = false;
                break;
        }
    }

    public static AutomationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Writes at error level with the class prefix, and only outside a plain release build.
     */
    public void log(String logString) {
        if (!this.isReleaseBuild()) {
            LogFacade.error(LOG_PREFIX + logString);
        }
    }

    /**
     * Falls back to an empty string when the installation id cannot be read, so a failed
     * READ_APP_ID gives the same "" that runCommand returns for the set commands.
     */
    protected String readUuid() {
        String uuid;
        try {
            uuid = InstallationId.getInstallationId(WFDUtils.getInstance().getAppContext());
        } catch (InstallationException e) {
            uuid = "";
            LogFacade.errorWithException(LOG_PREFIX + "There was an error reading the UUID", e);
        }
        return uuid;
    }

    /**
     * Each getter throws the same IllegalStateException whether the build is a plain release or
     * the preset was never set, so callers should check isCommandSet first.
     */
    public String getBssid() {
        if (this.isReleaseBuild() || !wifiSet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return bssid;
    }

    public String getEmmDict() {
        if (this.isReleaseBuild() || !emmDictSet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return emmDict;
    }

    public float getGeoAccuracy() {
        if (this.isReleaseBuild() || !accuracySet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return geoAccuracy;
    }

    public double getGeoLatitude() {
        if (this.isReleaseBuild() || !geoSet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return geoLatitude;
    }

    public double getGeoLongitude() {
        if (this.isReleaseBuild() || !geoSet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return geoLongitude;
    }

    public String getSsid() {
        if (this.isReleaseBuild() || !wifiSet) {
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        return ssid;
    }

    /**
     * Throws in a plain release build after logging the attempt. Otherwise a set command updates
     * one preset and returns "", READ_APP_ID returns the installation id, and an unknown key is
     * logged and also returns "". The setters switch on value, so a null value with a set command
     * throws NullPointerException.
     */
    public String runCommand(@NonNull String key, String value) {
        if (this.isReleaseBuild()) {
            LogFacade.info(LOG_PREFIX + "Trying to set an automation value in a release build." +
                    " Command: " + key + ", value: " + value);
            throw new IllegalStateException(RELEASE_BUILD_MESSAGE);
        }
        switch (key) {
            case SET_WIFI_COMMAND:
                this.setWifi(value);
                break;
            case SET_GEO_LOC_COMMAND:
                this.setGeoLocation(value);
                break;
            case SET_GEO_ACCURACY_COMMAND:
                this.setGeoAccuracy(value);
                break;
            case SET_EMM_DICT_COMMAND:
                this.setEmmDict(value);
                break;
            case READ_APP_ID_COMMAND:
                return this.readUuid();
            default:
                LogFacade.error(LOG_PREFIX + "Non-accepted automation command: " + key);
                break;
        }
        return "";
    }

    /**
     * Returns false in a plain release build and for any key without a flag, including
     * READ_APP_ID, which is also logged as an error.
     */
    public boolean isCommandSet(@NonNull String key) {
        if (this.isReleaseBuild()) {
            return false;
        }
        switch (key) {
            case SET_WIFI_COMMAND:
                return this.wifiSet;
            case SET_GEO_LOC_COMMAND:
                return this.geoSet;
            case SET_GEO_ACCURACY_COMMAND:
                return this.accuracySet;
            case SET_EMM_DICT_COMMAND:
                return this.emmDictSet;
            default:
                LogFacade.error(LOG_PREFIX + "No automation value set for command: " + key);
                return false;
        }
    }

    /**
     * True only when BUILD_TYPE is "release" and IS_AUTOMATION_BUILD is false. A "debug" build
     * gives false, and so does a "release" build with the automation flag, so both of these may
     * use the presets.
     */
    public boolean isReleaseBuild() {
        String buildType = WFDUtils.getStringBuildConfig("BUILD_TYPE");
        boolean isAutomationBuild = WFDUtils.getBooleanBuildConfig("IS_AUTOMATION_BUILD");
        return "release".equals(buildType) && !isAutomationBuild;
    }

}
