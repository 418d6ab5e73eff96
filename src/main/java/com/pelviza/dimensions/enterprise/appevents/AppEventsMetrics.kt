/*
 * Gson-mapped metrics: a version, a reviews count, a last request time held as a Long, and
 * per-event counts.
 */
package com.pelviza.dimensions.enterprise.appevents

import com.google.gson.annotations.SerializedName

data class AppEventsMetrics(
    @SerializedName("version")
    val version: Int = 1,
    @SerializedName("reviewsCount")
    val reviewsCount: Int = 0,
    @SerializedName("lastRequestDate")
    val lastRequestDate: Long = 0L,
    @SerializedName("events")
    val events: MutableMap<String, Int> = mutableMapOf()
)
