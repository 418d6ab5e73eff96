package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * A user with their punches.
 * @property userID
 * @property fullName
 * @property inPunches  punch-in events.
 * @property outPunches punch-out events.
 */
data class User(
    @SerializedName("userID") val userID: Int,
    @SerializedName("fullName") val fullName: String?,
    @SerializedName("inPunches") val inPunches: List<Punch>,
    @SerializedName("outPunches") val outPunches: List<Punch>
) {
    val userId get() = userID
}
