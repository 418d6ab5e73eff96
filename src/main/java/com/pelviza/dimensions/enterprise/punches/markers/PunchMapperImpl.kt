/*
 * Turns the users and known places of a punch report into map cluster items through the two
 * PunchMapper overrides. mapUsers walks each user's in punches and then out punches, keeps only
 * punches that carry a location, and copies the punch fields into PunchItem objects with
 * coordinates converted to LatLng. mapKnownPlaces makes one KnownPlaceItem per known place and
 * leaves its overlay unset. Every title is resolved through getResourceString from one of the
 * resource names in the companion object, so the Context must hold strings with those names.
 */
package com.pelviza.dimensions.enterprise.punches.markers

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.pelviza.dimensions.enterprise.punches.PunchMapper
import com.pelviza.dimensions.enterprise.timecard.KnownPlace
import com.pelviza.dimensions.enterprise.timecard.User

/**
 * Implementation of [PunchMapper] which returns the actual punches themselves for display.
 */
class PunchMapperImpl(context: Context) : PunchMapper(context) {
    /**
     * Extracts punch details from the [PunchReport] and maps them into [List] of objects required
     * for punch markers.
     *
     * @param users List of [User] punches.
     * @return List of Punch objects.
     */
    override fun mapUsers(users: Array<User>) = mutableListOf<PunchItem>().also { punchItems ->
        users.forEach { user ->
            val punchIns = mutableListOf<PunchItem>()
            // A punch with a null location is skipped entirely, so the result can hold fewer items
            // than there are punches, and accuracy is truncated to Int. The title depends on the
            // transfer, which is also stored as the note: a null or blank transfer picks
            // inPunchKey, and anything else picks inPunchWithTransferKey, the same case in which
            // isInWithNote is true.
            user.inPunches.forEach { punch ->
                punch.location?.let { location ->
                    punchIns.add(
                            PunchItem(
                                    userId = user.userId,
                                    userName = user.fullName,
                                    accuracy = location.accuracyValue.toInt(),
                                    punchType = PunchItem.PunchType.IN,
                                    punchTime = punch.dateTime,
                                    punchMillis = punch.dateMilliseconds,
                                    note = punch.transfer,
                                    hasComments = punch.hasComments,
                                    commentsCount = punch.commentsCount,
                                    hasExceptions = punch.hasExceptions,
                                    exceptionsCount = punch.exceptionsCount,
                                    hasEdits = punch.hasEdits,
                                    geofenceMethod = punch.geofenceMethod,
                                    jobName = punch.jobName,
                                    knownPlaceName = punch.knownPlaceName,
                                    position = LatLng(location.latitudeValue.toDouble(), location.longitudeValue.toDouble()),
                                    title = getResourceString(if (punch.transfer.isNullOrBlank()) inPunchKey else inPunchWithTransferKey),
                                    snippet = null
                            )
                    )
                }
            }

            val punchOuts = mutableListOf<PunchItem>()
            // Out punches are mapped the same way as in punches, but the title always comes from
            // outPunchKey whatever the transfer holds.
            user.outPunches.forEach { punch ->
                punch.location?.let { location ->
                    punchOuts.add(
                            PunchItem(
                                    userId = user.userId,
                                    userName = user.fullName,
                                    accuracy = location.accuracyValue.toInt(),
                                    punchType = PunchItem.PunchType.OUT,
                                    punchTime = punch.dateTime,
                                    punchMillis = punch.dateMilliseconds,
                                    note = punch.transfer,
                                    hasComments = punch.hasComments,
                                    commentsCount = punch.commentsCount,
                                    hasExceptions = punch.hasExceptions,
                                    exceptionsCount = punch.exceptionsCount,
                                    hasEdits = punch.hasEdits,
                                    geofenceMethod = punch.geofenceMethod,
                                    jobName = punch.jobName,
                                    knownPlaceName = punch.knownPlaceName,
                                    position = LatLng(location.latitudeValue.toDouble(), location.longitudeValue.toDouble()),
                                    title = getResourceString(outPunchKey),
                                    snippet = null
                            )
                    )
                }
            }

            // Adding each user's items as a group keeps the order stable: users follow the input
            // array, and each user's in punches come before their out punches. For example, one
            // user with in punch A (transfer set), in punch B (no location) and out punch C yields
            // [A, C], titled from the transfer resource and the out resource.
            punchItems.addAll(punchIns)
            punchItems.addAll(punchOuts)
        }
    }

    /**
     * Extracts knownPlaces details from the [PunchReport] and maps them into [List] of objects
     * required for known places.
     *
     * @param knownPlaces Array of [KnownPlace] objects.
     * @return List of KnownPlace objects.
     */
    override fun mapKnownPlaces(knownPlaces: Array<KnownPlace>) = mutableListOf<KnownPlaceItem>().also { knownPlaceItems ->
        knownPlaces.forEach { knownPlace ->
            knownPlaceItems.add(
                    KnownPlaceItem(
                            radius = knownPlace.radius.toInt(),
                            geofenceMethods = knownPlace.geofenceMethods,
                            name = knownPlace.name,
                            position = LatLng(knownPlace.lat.toDouble(), knownPlace.long.toDouble()),
                            title = getResourceString(knownPlaceKey),
                            snippet = null
                    )
            )
        }
    }

    /**
     * Default companion object.
     */
    companion object {
        /**
         * These are string resource names that are looked up by name at run time rather than by
         * resource id, so renaming a string resource without updating the matching value here
         * breaks the title lookup.
         */
        private const val knownPlaceKey = "mapping_known_place"
        private const val inPunchKey = "mapping_in_punch"
        private const val outPunchKey = "mapping_out_punch"
        private const val inPunchWithTransferKey = "mapping_in_punch_with_transfer"
    }
}
