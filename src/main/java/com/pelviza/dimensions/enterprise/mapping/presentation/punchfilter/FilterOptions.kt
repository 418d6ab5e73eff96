/*
 * Holds the punch map filter choices: one radio filter, the in and out punch flags, and whether
 * points of interest are hidden.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter

data class FilterOptions (
    var punchesFilters: PunchesFilter,
    val punchesAllFilters: PunchAllFilters,
    var hidePointsOfInterest: Boolean) {

    data class PunchAllFilters (
        var inPunches: Boolean,
        var outPunches: Boolean)
    { }

    enum class PunchesFilter { ALL, EXCEPTIONS, COMMENTS, EDITED, NONE }
}
