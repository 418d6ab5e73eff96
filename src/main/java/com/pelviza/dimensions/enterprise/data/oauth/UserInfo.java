package com.pelviza.dimensions.enterprise.data.oauth;

import org.json.JSONObject;

/**
 * <pre class="prettyprint lang-java">
 * UserInfo
 *
 * Definition of a user's name and access to a particular server.
 * </pre>
 */
public class UserInfo {

	/**
	 * No constructor sets these, so strings start null, userId and lastLogin start at 0, and
	 * offlineUser starts false.
	 */
	private int userId;
	private String personNum;
	private String userName;
	private String personName;
	private String badgeNumber;
	private long lastLogin;
	private boolean offlineUser;
	private String mobileExtras;

	/** @return The badge number for the user. */
	public String getBadgeNumber() {
		return badgeNumber;
	}

	/** @return The Id number for the user in a particular server db. */
	public int getUserId() {
		return userId;
	}

	/** @return The last login date for the user in a particular server db. */
	public long getLastLogin() {
		return lastLogin;
	}

	/** @return The mobileExtras object string. */
	public String getMobileExtras() {
		return mobileExtras;
	}

	/** @return The mobileExtras object as a JSON object. */
	public JSONObject getMobileExtrasJson() {
		JSONObject result;
		// Never returns null: text that fails to parse gives an empty object, and the exception is
		// dropped without logging. Each call parses again, so edits to the result are not stored
		// back.
		try {
			result = new JSONObject(mobileExtras);
		}
		catch (Exception e) {
			result = new JSONObject();
		}
		return result;
	}

	/** @return The name of the person for this user in a particular server db. */
	public String getPersonName() {
		return personName;
	}

	/** @return The person number for the user. */
	public String getPersonNum() {
		return personNum;
	}

	/** @return The actual user name. */
	public String getUserName() {
		return userName;
	}

	/** @return True if the user is an offline user. */
	public boolean isOfflineUser() {
		return offlineUser;
	}

	/** @param val The badge number. */
	public void setBadgeNumber(String val) {
		badgeNumber = val;
	}

	/** @param val The user Id. */
	public void setUserId(int val) {
		userId = val;
	}

	/** @param val The last login date. */
	public void setLastLogin(long val) {
		lastLogin = val;
	}

	/** @param val The mobileExtras object. */
	public void setMobileExtras(String val) {
		mobileExtras = val;
	}

	/** @param val The offline user state. */
	public void setOfflineUser(boolean val) {
		offlineUser = val;
	}

	/** @param val The name from the server. */
	public void setPersonName(String val) {
		personName = val;
	}

	/** @param val from the server. */
	public void setPersonNum(String val) {
		personNum = val;
	}

	/** @param val from the server. */
	public void setUserName(String val) {
		userName = val;
	}
}
