package com.pelviza.dimensions.enterprise.timecard

/** The punch map screens name this report PunchReport. */
typealias PunchReport = LocationData

/**
 * Punches of a set of users together with the known places.
 * @property period the selected period, if any
 * @property punches users with their punches
 * @property knownPlaces known places with their geofences
 */
class LocationData(
    val period: String?,
    val punches: Array<User>,
    val knownPlaces: Array<KnownPlace>
) {

    /**
     * Arrays compare by identity, so equality is defined over array contents instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val otherClass: LocationData = other as LocationData
        if (this.period != otherClass.period) return false
        if (!this.punches.contentEquals(otherClass.punches)) return false
        if (!this.knownPlaces.contentEquals(otherClass.knownPlaces)) return false
        return true
    }

    override fun hashCode(): Int {
        // A null period hashes to 0 through Kotlin's nullable hashCode; content hashes keep this
        // consistent with equals.
        return ((this.period.hashCode() * 31 + this.punches.contentHashCode()) * 31 + this.knownPlaces.contentHashCode())
    }
}
