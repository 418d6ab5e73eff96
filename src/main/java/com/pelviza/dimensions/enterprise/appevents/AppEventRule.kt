/*
 * Gson-mapped rule pairing an event id, read from JSON key event, with a count.
 */
package com.pelviza.dimensions.enterprise.appevents

import com.google.gson.annotations.SerializedName

data class AppEventRule(
    @SerializedName("event")
    val eventId: String,
    @SerializedName("count")
    val count: Int
)
