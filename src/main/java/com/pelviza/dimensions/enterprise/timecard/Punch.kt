package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A single time punch.
 *
 * @property dateTime timestamp as a string
 * @property dateMilliseconds timestamp in milliseconds
 * @property location where the punch was made, if known
 * @property hasComments/hasExceptions/hasEdits  indicators for the punch
 * @property geofenceMethod  how the punch was matched against a geofence, if at all
 */
data class Punch(
    @SerializedName("dateTime") val dateTime: String,
    @SerializedName("dateMilliseconds") val dateMilliseconds: Long,
    @SerializedName("location") val location: Location?,
    @SerializedName("transfer") val transfer: String? = null,
    @SerializedName("hasComments") val hasComments: Boolean,
    @SerializedName("commentsCount") val commentsCount: Int,
    @SerializedName("hasExceptions") val hasExceptions: Boolean,
    @SerializedName("exceptionsCount") val exceptionsCount: Int,
    @SerializedName("hasEdits") val hasEdits: Boolean,
    @SerializedName("geofenceMethod") val geofenceMethod: GeofenceMethod?,
    @SerializedName("jobName") val jobName: String,
    @SerializedName("knownPlaceName") val knownPlaceName: String
) {

}
