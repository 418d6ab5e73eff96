package com.pelviza.dimensions.enterprise.punches

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pelviza.dimensions.enterprise.timecard.KnownPlace
import com.pelviza.dimensions.enterprise.timecard.User
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId

/**
 * Data mapper to map punch data into the objects required for displaying punch markers on a map.
 */
abstract class PunchMapper(private val context: Context) {
    /**
     * Extracts punch details from the [PunchReport] and maps them into [List] of objects required
     * for punch markers.
     *
     * @param users List of [User] punches.
     * @return List of Punch objects.
     */
    abstract fun mapUsers(users: Array<User>):List<Any>

    /**
     * Extracts knownPlaces details from the [PunchReport] and maps them into [List] of objects
     * required for known places.
     *
     * @param knownPlaces Array of [KnownPlace] objects.
     * @return List of KnownPlace objects.
     */
    abstract fun mapKnownPlaces(knownPlaces: Array<KnownPlace>):List<Any>

    /**
     * Returns the string of the string res id passed in.
     *
     * @param resName String name of the res to retrieve the string from.
     * @return String of the string res id.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun getResourceString(resName: String): String = context.getString(context.getStringId(resName))
}
