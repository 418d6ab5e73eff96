package com.pelviza.dimensions.enterprise.data.oauth;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *<pre class="prettyprint lang-java">
 *   OfflinePunch
 *   Class to reference an offline punch
 * </pre>
 */
public class OfflinePunch {

	/** Log prefix */
    private static final String LOG_PREFIX = "OfflinePunch::";

	/** For Json output. */
	private static final String KEY_PUNCH_TIME = "punchTime";
	private static final String KEY_PUNCH_VALID = "punchValid";
	private static final String KEY_PUNCH_XFER_JSON = "punchXferJson";

	/**
	 * A new punch has id -1, is unverified, has zero times and empty strings. The setters below
	 * store values as given, with no checks.
	 */
	private int punchId;
	private boolean verified;
	private long punchTimeMS;
	private long uptimeMS;
	private String location;
	private String transfer;
	private boolean mealOverride;
	private boolean rebootSincePunch;
	private String punchBody;

	/** Constructor. */
	public OfflinePunch() {
		punchId = -1;
		verified = false;
		punchTimeMS = 0;
		uptimeMS = 0L;
		location = "";
		transfer = "";
		mealOverride = false;
		rebootSincePunch = false;
		punchBody = "";
	}

	/** @return The Id number for the data. */
	public int getPunchId() {
		return punchId;
	}

	/** @return The location string. */
	public String getLocation() {
		return location;
	}

	/** @return The meal override setting. */
	public boolean isMealOverride() {
		return mealOverride;
	}

	/** @return The punch request body. */
	public String getPunchBody() {
		return punchBody;
	}

	/** @return The punch time, validity and body, in Json format. */
	public JSONObject toJson() {
		// Produces punchTime in whole seconds, punchValid as "yes" or "no", and punchXferJson
		// holding the raw body. On a JSON error it returns an empty object, which PunchList leaves
		// out.
		JSONObject result = new JSONObject();
		String valid;
		if (verified) {
			valid = "yes";
		}
		else {
			valid = "no";
		}

		try {
			// Integer division truncates, so 12,999 ms is written as 12.
			result.put(KEY_PUNCH_TIME, punchTimeMS/1000);
			result.put(KEY_PUNCH_VALID, valid);
			result.put(KEY_PUNCH_XFER_JSON, punchBody);
		}
		catch (JSONException e) {
			LogFacade.errorWithException(LOG_PREFIX + e.getMessage(), e);
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * Big difference between toJson and this function.  toJson provides a punch type of result, plus
	 * additional data.  This function is just looking for a timestamp, and what type of time it is.
	 * @return Returns a time value, either device time or server time at the punch.
	 */
	public JSONObject toTimeJson() {
		// Exactly one key is written: the server key when verified, the device key otherwise. Both
		// hold the same punchTimeMS value truncated to seconds, and an error yields an empty
		// object.
		JSONObject result = new JSONObject();

		try {
			long tmp = punchTimeMS/1000;
			if (verified) {
				result.put("serverTimeAtPunchSec", tmp);
			}
			else {
				result.put("deviceTimeAtPunchSec", tmp);
			}
		}
		catch (JSONException e) {
			LogFacade.errorWithException(LOG_PREFIX + e.getMessage(), e);
			result = new JSONObject();
		}
		return result;
	}

	/** @return The Epoch time when this punch was created. */
	public long getPunchTimeMS() {
		return punchTimeMS;
	}

	/** @return The uptime when this punch was created. */
	public long getUptimeMS() {
		return uptimeMS;
	}

	/** @return True if the device was rebooted since this punch. */
	public boolean isRebootSincePunch() {
		return rebootSincePunch;
	}

	/** @return The transfer string. */
	public String getTransfer() {
		return transfer;
	}

	/** @return True if the punch has been verified. */
	public boolean isVerified() {
		return verified;
	}

	/** @param val The Id parameter is set. */
	public void setPunchId(int val) {
		punchId = val;
	}

	/** @param val The location parameter is set. */
	public void setLocation(String val) {
		location = val;
	}

	/** @param val The meal override parameter is set. */
	public void setMealOverride(boolean val) {
		mealOverride = val;
	}

	/** @param val The punch request body. */
	public void setPunchBody(String val) {
		punchBody = val;
	}

	/** @param val The punch time parameter is set. */
	public void setPunchTimeMS(long val) {
		punchTimeMS = val;
	}

	/** @param val The uptime parameter is set. */
	public void setUptimeMS(long val) {
		uptimeMS = val;
	}

	/** @param val The reboot parameter is set. */
	public void setRebootSincePunch(boolean val) {
		rebootSincePunch = val;
	}

	/** @param val The transfer parameter is set. */
	public void setTransfer(String val) {
		transfer = val;
	}

	/** @param val The verified parameter is set. */
	public void setVerified(boolean val) {
		verified = val;
	}

}
