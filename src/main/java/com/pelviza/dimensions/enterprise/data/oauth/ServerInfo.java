package com.pelviza.dimensions.enterprise.data.oauth;

import org.json.JSONObject;

/**
 * <pre class="prettyprint lang-java">
 * ServerInfo
 *
 * Extract of the most useful server stored data.
 * </pre>
 */
public class ServerInfo {

	/**
	 * No constructor: all strings start null and offlineUser starts false. url and fullUrl are
	 * stored independently.
	 */
	private String url;
	private String userName;
	private String personName;
	private String personNum;
	private boolean offlineUser;
	private String fullUrl;
	private String mobileExtras;

	/** @return The last valid full URL known. */
	public String getFullUrl() {
		return this.fullUrl;
	}

	/** @return The mobileExtras object as a JSON object. */
	public JSONObject getMobileExtrasJson() {
		JSONObject result;
		// Never returns null: text that fails to parse gives an empty object, and the exception is
		// dropped without logging. Each call parses again, so changes to the result are not kept.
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

	/** @return The raw URL for the server. */
	public String getUrl() {
		return url;
	}

	/** @return The actual user name. */
	public String getUserName() {
		return userName;
	}

	/** @return True if the user is an offline user. */
	public boolean isOfflineUser() {
		return offlineUser;
	}

	/** @param fullUrl A copy of the last valid full server URL known. */
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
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

	/** @param val The server URL. */
	public void setUrl(String val) {
		url = val;
	}

	/** @param val from the server. */
	public void setUserName(String val) {
		userName = val;
	}

}
