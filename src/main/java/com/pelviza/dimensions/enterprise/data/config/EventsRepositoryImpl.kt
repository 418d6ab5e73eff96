/*
 * Stores the app events metrics and configuration as Gson JSON strings in the session data
 * manager's token store, one key each. Nothing is cached: every read parses a fresh object, so
 * changes to it persist only when the property is assigned back.
 */
package com.pelviza.dimensions.enterprise.data.config

import com.google.gson.Gson
import com.pelviza.dimensions.enterprise.appevents.AppEventsConfig
import com.pelviza.dimensions.enterprise.appevents.AppEventsMetrics
import com.pelviza.dimensions.enterprise.data.SessionDataManager

open class EventsRepositoryImpl(
    private val dbManager: SessionDataManager,
    private val gson: Gson
) : EventsRepository {
    companion object {
        const val EVENTS_CONFIG_KEY = "events_config"
        public const val APP_EVENTS_METRICS_KEY  = "app_events_metrics_key"
    }

    override var metrics: AppEventsMetrics
        get() {
            val metricsProperty: String = dbManager.getToken(APP_EVENTS_METRICS_KEY)
            // An empty stored string gives a default-constructed object instead of a parse; the
            // config getter below does the same.
            return if (metricsProperty.isEmpty()) AppEventsMetrics() else gson.fromJson(
                metricsProperty,
                AppEventsMetrics::class.java
            )
        }
        set(value) {
            dbManager.putToken(APP_EVENTS_METRICS_KEY, gson.toJson(value))
        }

    override var eventsConfig: AppEventsConfig
        get() {val configProperty: String = dbManager.getToken(EVENTS_CONFIG_KEY)
            return if (configProperty.isEmpty()) AppEventsConfig() else gson.fromJson(
                configProperty,
                AppEventsConfig::class.java
            )}
        set(value) {dbManager.putToken(EVENTS_CONFIG_KEY, gson.toJson(value))}
}
