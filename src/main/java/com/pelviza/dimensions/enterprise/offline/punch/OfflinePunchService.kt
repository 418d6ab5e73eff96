package com.pelviza.dimensions.enterprise.offline.punch

import com.pelviza.dimensions.enterprise.data.oauth.PunchList
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo

interface OfflinePunchService {
    /**
     * The implementation removes the current user's stored data.
     */
    fun clearAllPunches()
    fun removePunchesFor(server: SessionInfo, user: UserInfo)

    /**
     * Same as getVerifiedOfflinePunches but not limited to one server and user. serverTime is in
     * seconds.
     */
    fun getVerifiedPunches(serverTime: Long): PunchList

    /**
     * Fetch offline punches for [server] and [user].
     *
     * @param server The server.
     * @param user The user.
     *
     * @return The punch list.
     */
    fun getOfflinePunches(server: SessionInfo, user: UserInfo): PunchList

    /**
     * Fetch verified offline punches for [server] and [user].
     *
     * @param serverTime Current server time in seconds.
     * @param server The server.
     * @param user The user.
     *
     * @return The verified punch list.
     */
    fun getVerifiedOfflinePunches(serverTime: Long, server: SessionInfo, user: UserInfo): PunchList
}
