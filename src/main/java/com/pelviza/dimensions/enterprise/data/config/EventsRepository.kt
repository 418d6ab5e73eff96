/*
 * Declares the app events configuration and metrics as read-write properties for implementations
 * to back.
 */
package com.pelviza.dimensions.enterprise.data.config

import com.pelviza.dimensions.enterprise.appevents.AppEventsConfig
import com.pelviza.dimensions.enterprise.appevents.AppEventsMetrics

interface EventsRepository {
    var eventsConfig: AppEventsConfig
    var metrics: AppEventsMetrics
}
