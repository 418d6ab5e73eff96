package com.pelviza.dimensions.enterprise.punches

import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.pelviza.dimensions.enterprise.timecard.KnownPlacesPayload
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.timecard.PunchSummaryRequest

/**
 * Simple object which caches the payload JSON received in records so that it can be parsed into
 * a [PunchReport].
 */
internal object PunchCache {
    /**
     * Represents the key to use for identifying users messages.
     */
    const val USERS_KEY = "users"

    /**
     * Represents the key used for identifying known places messages.
     */
    const val KNOWN_PLACES_KEY = "knownplaces"

    /**
     * Represents the json which makes up the current payload for users.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private var userJson = hashMapOf<Int, String?>()

    /**
     * Represents the json which makes up the current payload for known places.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private var knownPlaceJson = hashMapOf<Int, String?>()

    /**
     * Represents the current punch which results from merging [userJson] and [knownPlaceJson].
     */
    private var currentPunch: PunchReport? = null

    /**
     * Optional flag consulted by [com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem.isGpsEnabled].
     */
    private var flag: Boolean? = null


    /**
     * There is one shared instance, and every public method that uses it is synchronized on this
     * object.
     */
    private val gson = Gson()

    /**
     * Represents the id which is currently being listened for. This is set when [putRecord] is
     * called first, and then is used for determining whether or not to process [putRecord] calls
     * at all (stale data as of async means that messages may come out of order, in ways which are
     * possibly not desired).
     */
    private var currentId: Long = 0

    /**
     * Attempts to put the record into an in memory record, return value representing `true` for success and `false` for failure to process.
     * May fail for stale data or a record number which can not be parsed.
     */
    @JvmStatic
    @Synchronized
    fun putRecord(thisId: String?, thisRecordNum: String?, type: String?, json: String?): Boolean {
        // A missing or unparseable id becomes -1. currentId is never negative, so such a record is
        // always rejected as stale.
        val longId = thisId?.toLongOrNull() ?: -1
        val recordNum = thisRecordNum?.toIntOrNull() ?: -1

        // Do not accept old data at all for this cache.
        if (longId < currentId) {
            // This would be awesome to log some times, but for now just no-op.
            return false
        } else if (longId > currentId) {
            // If we are looking at a new id, make a new cache and begin caching from there.
            currentId = longId
            // A newer id discards every fragment and the report received for the previous id.
            userJson = hashMapOf()
            knownPlaceJson = hashMapOf()
            currentPunch = null
        }

        // Keep this check to after reset, otherwise we will have some incorrect state where we have processed an id, but the actual data all was blank.
        // Basically, if the record number can not be parsed, just skip it.
        if (recordNum < 0) {
            return false
        }

        // A repeated record number overwrites the earlier fragment. An unknown type is dropped but
        // still reports success.
        if (type == USERS_KEY)
            userJson[recordNum] = json
        else if (type == KNOWN_PLACES_KEY)
            knownPlaceJson[recordNum] = json
        return true
    }

    /**
     * Resets the cache so that the next one which comes in is the first one.
     */
    @JvmStatic
    @Synchronized
    fun reset() {
        knownPlaceJson = hashMapOf()
        userJson = hashMapOf()
        // After a reset, any id of 0 or more is accepted.
        currentId = 0
        currentPunch = null
        flag = null
    }

    /**
     * Get the current punch associated with the id, specifically this must match the one last
     * passed in via [putRecord]. If it does not match, then `null` will be returned. Otherwise,
     * when the payload has been fully populated, an object representing the punch will be returned.
     */
    @JvmStatic
    @Synchronized
    fun getPunch(id: String?): PunchReport? {
        val longId = id?.toLongOrNull() ?: -1

        // An unparseable id maps to -1 and never matches, so it always yields null.
        return if (longId != currentId) {
            null
        } else {
            currentPunch
        }
    }

    /**
     * Parses the cached snapshot for [id] via [parseSnapshot] and stores the result as the current punch.
     */
    @JvmStatic
    @Synchronized
    fun update(id: String?) {
        // An id mismatch, a gap in the records or a parse failure stores null here, replacing any
        // earlier report.
        currentPunch = parseSnapshot(id)
    }

    /**
     * Attempts to parse the snapshot from the string ids, and associate the result as the current punch.
     */
    private fun parseSnapshot(currentPunchId: String?): PunchReport? {
        val longId = currentPunchId?.toLongOrNull() ?: -1

        if (longId != currentId) {
            return null
        }

        // Stitch each set of punches together. It makes for some simpler code later on.
        var usersStringJson = ""
        // Fragments are joined in record order 0 to size-1, so record numbers must be contiguous
        // from 0. With records 0, 1 and 3 the size is 3, index 2 is absent and the whole snapshot
        // is null.
        for (i in 0 until userJson.size) {
            usersStringJson += userJson[i] ?: return null
        }

        var knownPlacesStringJson = ""
        for (i in 0 until knownPlaceJson.size) {
            knownPlacesStringJson += knownPlaceJson[i] ?: return null
        }

        try {
            // Gson returns null for empty input, so a type that received no records falls back to
            // empty arrays below.
            val knownPlacesPayload = gson.fromJson(knownPlacesStringJson, KnownPlacesPayload::class.java)
            val userSummaryRequest = gson.fromJson(usersStringJson, PunchSummaryRequest::class.java)

            // Known places carried in the users payload take precedence over the separate known
            // places payload.
            return PunchReport(userSummaryRequest?.selectedPeriod,
                    userSummaryRequest?.users ?: arrayOf(),
                    userSummaryRequest?.knownPlaces ?: knownPlacesPayload?.knownPlaces ?: arrayOf())
            // Normally, we would catch null, and fallback to a fully formed object with an empty tree. In this case, returning null is a better response. If either request fails to parse, then of course this overall transaction is a failure.
        } catch (e: JsonSyntaxException) {
            // Only syntax errors are turned into null; other exceptions from parsing propagate to
            // the caller.
            return null
        }
    }

    fun getFlag(): Boolean? {
        return flag
    }

    fun setFlag(value: Boolean?) {
        this.flag = value
    }
}
