package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A user with their punches.
 * @property userID
 * @property fullName
 * @property inPunches  punch-in events.
 * @property outPunches punch-out events.
 */
internal data class User(
    @SerializedName("userID") val userID: Int,
    @SerializedName("fullName") val fullName: String?,
    @SerializedName("inPunches") val inPunches: MutableList<Punch>,
    @SerializedName("outPunches") val outPunches: MutableList<Punch>
)
