/*
 * Describes one tracked event as a serializable record, so that queues can be cached as JSON.
 * create() gives each event a random UUID and the current wall-clock time in milliseconds.
 * willSend() runs before each attempt; it counts the attempt and stamps the current subscriber id.
 */
package com.velsarix.android.models

import android.content.Context
import com.velsarix.android.PNSettingsManager
import com.velsarix.android.enums.PNTrackedEventAction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.util.UUID

@Serializable
internal class PNTrackedEvent(
    val eventId: String,
    val action: PNTrackedEventAction,
    val time: Long,
    var data: Map<String, JsonElement>? = null,
    var subscriberId: String? = null,
    var sendAttemptCount: Int = 0,
) {
    /** Where an immediate event is sent on its own. */
    val endpoint: String
        get() = "https://events.example/${action.name.lowercase()}"

    fun willSend(settings: PNSettingsManager, context: Context) {
        sendAttemptCount++
        subscriberId = settings.getSubscriberId()
    }

    companion object {
        fun create(context: Context, action: PNTrackedEventAction) =
            PNTrackedEvent(UUID.randomUUID().toString(), action, System.currentTimeMillis())
    }
}
