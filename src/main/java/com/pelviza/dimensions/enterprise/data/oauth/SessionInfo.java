package com.pelviza.dimensions.enterprise.data.oauth;

/**
 * <pre class="prettyprint lang-java">
 * SessionInfo
 *
 * Set of state instances only within a particular server database.
 * </pre>
 */
public class SessionInfo {

	/**
	 * Plain holder with no constructor. Strings start null, ids and times start at 0, and flags
	 * start false until set.
	 */
	private int sessionId;
	private String serverUrl;
	private String displayName;
	private long lastLogin;
	/**
	 * Fields ending in MS are milliseconds by name only. No setter converts, validates or relates
	 * one field to another.
	 */
	private long serverTimeMS;
	private long deviceUptimeMS;
	private String offlineBundlePath;
	private boolean sessionActive;
	private boolean rebootSinceLastLogin;
	/**
	 * fullSessionUrl is kept apart from serverUrl, and each setter changes only its own field.
	 */
	private String fullSessionUrl;
	private boolean secureAppHeaderAllowed;

	/** @return The current device uptime. */
	public long getDeviceUptimeMS() {
		return deviceUptimeMS;
	}

	/** @return The display name. */
	public String getDisplayName() {
		return displayName;
	}

	/** @return the full server URL set for the session. */
	public String getFullSessionUrl() {
		return fullSessionUrl;
	}

	/** @return The Id number for the user is a particular server db. */
	public int getSessionId() {
		return sessionId;
	}

	/** @return The last login date for the user in a particular server db. */
	public long getLastLogin() {
		return lastLogin;
	}

	/** @return The offline bundle path for this id. */
	public String getOfflineBundlePath() {
		return offlineBundlePath;
	}

	/**
	 * @return True if the device was booted since the last login.
	 */
	public boolean isRebootSinceLastLogin() {
		return rebootSinceLastLogin;
	}

	/** @return The server time from the last login. */
	public long getServerTimeMS() {
		return serverTimeMS;
	}

	/** @return True if the user session for this db is still active. */
	public boolean isSessionActive() {
		return sessionActive;
	}

	/** @return The server URL. */
	public String getServerUrl() {
		return serverUrl;
	}

	/** @return True if the server this state object is connected to allows the secure app header. */
	public boolean isSecureAppHeaderAllowed() {
		return secureAppHeaderAllowed;
	}

	/** @param val The current device uptime. */
	public void setDeviceUptimeMS(long val) {
		deviceUptimeMS = val;
	}

	/** @param val The display name. */
	public void setDisplayName(String val) {
		displayName = val;
	}

	/** @param fullSessionURL The full server URL set for the session. */
	public void setFullSessionUrl(String fullSessionURL) {
		this.fullSessionUrl = fullSessionURL;
	}

	/** @param val The Id number for the user in a particular server db. */
	public void setSessionId(int val) {
		sessionId = val;
	}

	/** @param val The last login date for the user in a particular server db. */
	public void setLastLogin(long val) {
		lastLogin = val;
	}

	/** @param val The offline bundle path. */
	public void setOfflineBundlePath(String val) {
		offlineBundlePath = val;
	}

	/** @param rebootSinceLastLoginFlag True if the device was booted since the last login. */
	public void setRebootSinceLastLogin(boolean rebootSinceLastLoginFlag) {
		rebootSinceLastLogin = rebootSinceLastLoginFlag;
	}

	/** @param val True if the server this state object is connected to allows the secure app header. */
	public void setSecureAppHeaderAllowed(boolean val) {
		secureAppHeaderAllowed = val;
	}

	/** @param val The server time from the last login. */
	public void setServerTimeMS(long val) {
		serverTimeMS = val;
	}

	/** @param val True if the user session for this db is still active. */
	public void setSessionActive(boolean val) {
		sessionActive = val;
	}

	/** @param val The server URL. */
	public void setServerUrl(String val) {
		serverUrl = val;
	}
}
