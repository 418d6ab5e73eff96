/*
 * Reads offline punches from the session database and, when asked for verified ones, corrects each
 * unverified punch's time against a server time before returning it. verifyPunches mutates the
 * loaded list in place and writes each changed punch back. The returned list and the database
 * therefore both carry the corrected values, unless a save fails.
 */
package com.pelviza.dimensions.enterprise.offline.punch

import android.os.SystemClock
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.oauth.PunchList
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo
import com.pelviza.dimensions.enterprise.offline.OfflineManager
import com.pelviza.dimensions.enterprise.security.DateFormatter

internal class OfflinePunchServiceImpl(
    private val dbMgr: SessionDataManager,
    private val offlineMgr: OfflineManager = OfflineManager.getInstance(),
    private val dateAndTimeFormatter: DateFormatter = DateFormatter()
) : OfflinePunchService {

    private fun verifyPunches(punchList: PunchList, serverTimeSeconds: Long) {
        val punches = punchList.punches
        // The caller passes seconds but the offline manager works in milliseconds, so 1,700 s
        // becomes 1,700,000 ms.
        val serverTimestamp = serverTimeSeconds * 1000

        LogFacade.verbose("${TAG}Server time at submission: ${dateAndTimeFormatter.formatUtcTime(serverTimestamp, true)}")

        // Read once so every punch in this pass is measured against the same uptime, paired with
        // the single server timestamp.
        val uptime = SystemClock.elapsedRealtime()

        for (punch in punches) {
            // Punches that are already verified are kept as stored and only logged.
            if (!punch.isVerified) {
                LogFacade.verbose("${TAG}Applying level 2 verification to punch: ${punch.punchId}")

                val (punchTimestamp, verified) = offlineMgr.getTimestampFromServerTime(
                    serverTimestamp,
                    uptime,
                    punch.punchTimeMS,
                    punch.uptimeMS,
                    punch.isRebootSincePunch
                )

                punch.punchTimeMS = punchTimestamp
                punch.isVerified = verified

                try {
                    dbMgr.savePunch(punch)
                } catch (ex: Exception) {
                    // A failed save is logged, not thrown: the corrected punch is still returned,
                    // but the database keeps its old values.
                    LogFacade.errorWithException("${TAG}Error trying to update punch: ${punch.punchId}", ex)
                }
            }

            LogFacade.verbose("${TAG}Returning punch: punchTime=${dateAndTimeFormatter.formatLocalTime(punch.punchTimeMS, false)}, verified=${punch.isVerified}")
        }
    }

    override fun clearAllPunches() {
        dbMgr.deleteOfflinePunches()
    }

    override fun removePunchesFor(server: SessionInfo, user: UserInfo) {
        dbMgr.deleteOfflinePunches(server, user)
    }

    override fun getVerifiedPunches(serverTime: Long): PunchList {
        val punchList = dbMgr.offlinePunches

        verifyPunches(punchList, serverTime)

        return punchList
    }

    override fun getOfflinePunches(server: SessionInfo, user: UserInfo): PunchList {
        // Returns punches as stored, without any time correction.
        return dbMgr.getOfflinePunches(server, user)
    }

    override fun getVerifiedOfflinePunches(serverTime: Long, server: SessionInfo, user: UserInfo): PunchList {
        val punchList = dbMgr.getOfflinePunches(server, user)

        verifyPunches(punchList, serverTime)

        return punchList
    }

    companion object {
        private const val TAG = "OfflinePunchService::"
    }
}
