/*
 * Persists SDK state as strings in the private SharedPreferences file velsarix. The event queue is
 * stored as one JSON list. Flags are read back with toBoolean(), so only a stored "true", in any
 * letter case, counts, and a missing key reads as false.
 */
package com.velsarix.android

import android.content.Context
import android.content.SharedPreferences
import com.velsarix.android.enums.PNSettingsKey
import com.velsarix.android.extensions.jsonFormat
import com.velsarix.android.models.PNTrackedEvent

internal class PNSettingsManager(context: Context) {
    val settingsStore = SettingsStore(context.getSharedPreferences("velsarix", Context.MODE_PRIVATE))

    /**
     * A missing key gives an empty list; a stored string that is not a valid queue makes
     * decodeFromString throw.
     */
    fun getCachedEventQueue(): List<PNTrackedEvent> =
        settingsStore.getString(PNSettingsKey.EVENT_QUEUE.key)?.let { jsonFormat.decodeFromString(it) } ?: emptyList()

    fun cacheEventQueue(queue: List<PNTrackedEvent>) =
        settingsStore.putString(PNSettingsKey.EVENT_QUEUE.key, jsonFormat.encodeToString(queue))

    fun isTrackingDisabled(): Boolean = settingsStore.getString(PNSettingsKey.TRACKING_DISABLED.key).toBoolean()

    fun isSubscribed(): Boolean = settingsStore.getString(PNSettingsKey.SUBSCRIBED.key).toBoolean()

    fun getSubscriberId(): String? = settingsStore.getString(PNSettingsKey.SUBSCRIBER_ID.key)
}

internal class SettingsStore(private val preferences: SharedPreferences) {
    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * apply() updates the in-memory values at once and writes to disk later; a null value removes
     * the key.
     */
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
