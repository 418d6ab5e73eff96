package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * How a punch was matched against a known place's geofence.
 */
enum class GeofenceMethod {
    /**
     * Gson reads and writes these lowercase names, not the constant names.
     */
    @SerializedName("gps") GPS,
    @SerializedName("wifi") WIFI,
}
