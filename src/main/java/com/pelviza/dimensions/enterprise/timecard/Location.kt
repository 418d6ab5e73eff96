package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A geographic fix on a punch.
 */
internal data class Location(
    @SerializedName("lat") val lat: Number,
    @SerializedName("long") val long: Number,
    @SerializedName("accuracy") val accuracy: Number
)
