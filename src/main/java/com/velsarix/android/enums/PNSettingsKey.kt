/*
 * Maps each stored setting to the SharedPreferences key string it is saved under.
 */
package com.velsarix.android.enums

internal enum class PNSettingsKey(val key: String) {
    EXTERNAL_ID("external_id"),
    HTTP_CACHE_PREFIX("http_cache"),
    EVENT_QUEUE("event_queue"),
    SUBSCRIBED("subscribed"),
    SUBSCRIBER_ID("subscriber_id"),
    TRACKING_DISABLED("tracking_disabled"),
}
