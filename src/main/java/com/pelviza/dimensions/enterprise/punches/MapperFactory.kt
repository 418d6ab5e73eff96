package com.pelviza.dimensions.enterprise.punches

import android.content.Context
import com.pelviza.dimensions.enterprise.punches.markers.PunchMapperImpl

/**
 * A factory to create the [PunchMapper] used for displaying punches.
 */
object MapperFactory {
    /**
     * Creates a [PunchMapper] if [displayCounts] is `true`, otherwise returns `null`.
     *
     * @param displayCounts Whether a mapper should be created.
     * @param context Context of the [Application].
     */
    fun createMapper(displayCounts: Boolean, context: Context): PunchMapper? {
        // A null result means no punch markers are built, so callers must handle null rather than
        // expect an empty mapper.
        return if (displayCounts) {
            PunchMapperImpl(context)
        } else {
            null
        }
    }
}
