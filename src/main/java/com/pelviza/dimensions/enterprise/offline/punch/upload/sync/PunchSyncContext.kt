package com.pelviza.dimensions.enterprise.offline.punch.upload.sync

import java.util.Date

/**
 * What the server tells the upload before the punches are sent: its time in seconds
 * (serverTime, used to verify the punch times), the time zone changes around the punches and
 * the zone offset in force otherwise (offsets in milliseconds).
 */
class PunchSyncContext(
    val serverTime: Long,
    val timeChanges: List<TimeChange>,
    val defaultOffset: Long
) {
    /**
     * A zone change at transitionDate: offsetBefore applies up to it, offsetAfter after it, until
     * periodEnd.
     */
    class TimeChange(
        val periodEnd: Date,
        val transitionDate: Date,
        val offsetBefore: Long,
        val offsetAfter: Long
    )
}
