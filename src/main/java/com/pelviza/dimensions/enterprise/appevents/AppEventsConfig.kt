/*
 * Gson-mapped settings: a maxReviews limit and a set of event rules, defaulting to 1 and one LOGIN
 * rule with count 10.
 */
package com.pelviza.dimensions.enterprise.appevents

import com.google.gson.annotations.SerializedName

data class AppEventsConfig(
    @SerializedName("maxReviews")
    val maxReviews: Int = 1,
    @SerializedName("rules")
    val rules: Set<AppEventRule> = setOf(
        AppEventRule("LOGIN", 10)
    )
)
