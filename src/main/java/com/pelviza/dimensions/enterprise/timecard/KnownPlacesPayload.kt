package com.pelviza.dimensions.enterprise.timecard

import com.google.gson.annotations.SerializedName

/**
 * Payload holding a list of known places.
 */
class KnownPlacesPayload(
    @SerializedName("knownPlaces") val knownPlaces: Array<KnownPlace>
) {

}
