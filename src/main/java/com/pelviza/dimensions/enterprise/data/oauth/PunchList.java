package com.pelviza.dimensions.enterprise.data.oauth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre class="prettyprint lang-java">
 * PunchList
 * This class is a collection of all offline punches.
 * </pre>
 */
public class PunchList {

	/** List of punches not yet uploaded. */
	private final List<OfflinePunch> punches;

	/**
	 * Constructor.
	 */
	public PunchList() {
		// Insertion order is kept and duplicates are not filtered.
		punches = new ArrayList<OfflinePunch>();
	}

	/**
	 * Simple store method.
	 * @param val Value set.
	 */
	public void add(OfflinePunch val) {
		punches.add(val);
	}

	/** @return The entire list of punches. */
	public List<OfflinePunch> getPunches() {
		// Returns the backing list itself, so callers that change it change this collection.
		return punches;
	}

	/**
	 * @return A JSON array version of the list.
	 */
	public JSONArray toJson() {
		JSONArray result = new JSONArray();
		for (OfflinePunch data : punches) {
			JSONObject tmpJson = data.toJson();
			// Empty objects come only from a serialization error and are skipped, so the array can
			// be shorter than the list.
			if (tmpJson.length() > 0) {
				result.put(tmpJson);
			}
		}
		return result;
	}

	/** @return An easy way to get the Json collection as a string. */
	public String toJsonString() {
		return toJson().toString();
	}

	/** @return A JSON array of the punch times. */
	public JSONArray toTimeJson() {
		JSONArray result = new JSONArray();
		for (OfflinePunch data : punches) {
			JSONObject tmpJson = data.toTimeJson();
			if (tmpJson.length() > 0) {
				result.put(tmpJson);
			}
		}
		return result;
	}
}
