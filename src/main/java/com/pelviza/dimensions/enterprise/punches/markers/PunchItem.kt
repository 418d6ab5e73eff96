package com.pelviza.dimensions.enterprise.punches.markers

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.timecard.GeofenceMethod

/**
 *
 * Represents a punch on the map.
 * @param position The position of this marker.
 * @param title The title of this marker.
 * @param snippet The snippet of this marker.
 *
 */
open class PunchItem(
        val userId: Int?,
        val userName: String?,
        val accuracy: Int,
        val punchType: PunchType,
        val punchTime: String?,
        val punchMillis: Long?,
        val note: String? = null,
        val hasComments: Boolean,
        val commentsCount: Int,
        val hasExceptions: Boolean,
        val exceptionsCount: Int,
        val hasEdits: Boolean,
        val geofenceMethod: GeofenceMethod?,
        val jobName: String,
        val knownPlaceName: String,
        private val position: LatLng,
        private val title: String?,
        private val snippet: String?
) : ClusterItem {

    enum class PunchType {
        IN, OUT
    }

    /**
     * True only for in punches whose note, taken from the transfer, is non-blank. This matches the
     * title choice made in PunchMapperImpl.
     */
    val isInWithNote: Boolean
        get() = punchType == PunchType.IN && !note.isNullOrBlank()

    /**
     * Compares the user, position and punch time in addition to the inherited equality.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && other is PunchItem &&
                userId == other.userId &&
                userName == other.userName &&
                position == other.position &&
                punchMillis == other.punchMillis
    }

    /**
     * The fields are private, so the clustering library reads position, title and snippet only
     * through these overrides.
     */
    override fun getPosition(): LatLng = position

    override fun getSnippet(): String? = snippet

    override fun getTitle(): String? = title
}
