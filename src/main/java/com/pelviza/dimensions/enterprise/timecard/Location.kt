/*
 * Maps the JSON keys lat, long and accuracy onto Number fields through Gson.
 */
package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A geographic fix on a punch.
 */
data class Location(
    @SerializedName("lat") val lat: Number,
    @SerializedName("long") val long: Number,
    @SerializedName("accuracy") val accuracy: Number
) {
    /**
     * Each getter returns its stored Number unchanged, with no conversion.
     */
    val latitudeValue get() = lat
    val longitudeValue get() = long
    val accuracyValue get() = accuracy
}
