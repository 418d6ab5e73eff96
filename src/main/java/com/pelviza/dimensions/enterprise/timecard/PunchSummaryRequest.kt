package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * Punch summary data: the selected period, the users with their punches and the known places.
 */
class PunchSummaryRequest(
    @SerializedName("selectedPeriod") val selectedPeriod: String?,
    @SerializedName("users") val users: Array<User>,
    @SerializedName("knownPlaces") val knownPlaces: Array<KnownPlace>?
) {

}
