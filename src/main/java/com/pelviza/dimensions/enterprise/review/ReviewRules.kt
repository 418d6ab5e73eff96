/*
 * Review contract with a global switch that ReviewRuleManager checks to make recordEvent and
 * updateConfig no-ops.
 */
package com.pelviza.dimensions.enterprise.review

import com.pelviza.dimensions.enterprise.appevents.AppEventsConfig

interface ReviewRules {

    val config: AppEventsConfig

    fun recordEvent(eventId: String)

    fun updateConfig(config: AppEventsConfig)

    companion object ReviewSwitch {
        var enabled = true
    }
}
