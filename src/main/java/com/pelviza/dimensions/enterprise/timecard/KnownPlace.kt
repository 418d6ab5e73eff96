package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A known place with a geofence, given by a center point and a radius.
 *
 * @property name display label
 */
data class KnownPlace(
    @SerializedName("lat") val lat: Number,
    @SerializedName("long") val long: Number,
    @SerializedName("radius") val radius: Number,
    @SerializedName("geofenceMethods") val geofenceMethods: List<GeofenceMethod>?,
    @SerializedName("name") val name: String
) {

}
