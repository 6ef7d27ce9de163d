/*
 * Queues analytics events in memory and delivers them over HTTP, either alone for immediate
 * actions or in batches of up to 10 taken from the queue. Events enter through trackEvent, which
 * trims the queue, skips duplicate eventIds and then either sends the event at once or appends it
 * to trackedEventQueue. flushEvents later drains the queue, driven by the debounced flushScheduler
 * and by rehydrateCache when a restored queue holds more than 10 events. Both paths end in
 * sendEvents, which prepares, serializes and posts the events and reports the outcome through a
 * callback object. The flushing flag blocks overlapping flushes while a batch is in flight.
 */
package com.velsarix.android

import android.content.Context
import com.velsarix.android.enums.HTTPMethod
import com.velsarix.android.enums.PNTrackedEventAction
import com.velsarix.android.extensions.jsonFormat
import com.velsarix.android.extensions.toJsonArray
import com.velsarix.android.extensions.toJsonObject
import com.velsarix.android.models.PNTrackedEvent
import com.velsarix.android.networking.NetworkConfig
import com.velsarix.android.networking.NetworkListener
import com.velsarix.android.wrappers.SdkWrapper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Constructing an instance restores the cached queue and arms the flush debouncer right away.
 */
internal class EventManager(
    val settings: PNSettingsManager,
    val context: Context,
) : SdkWrapper(), NetworkListener {
    /**
     * Set when a batch is handed to sendEvents and checked at the start of flushEvents; in this
     * class it is cleared only when a flush finds nothing eligible to send.
     */
    var flushing: Boolean = false
    /**
     * Guards serialization and request dispatch in sendEvents, separately from the monitor on this
     * that initialize uses.
     */
    private val lock = Object()
    private val enabled = true

    // Debounced flush scheduler
    val flushScheduler = Debouncer({ flushEvents() }, 15L)
    /**
     * The queue is always changed by assigning a new list, so each change passes through the
     * QueueProperty delegate; the initial capacity of 100 matches the cap in trackEvent.
     */
    var trackedEventQueue: ArrayList<PNTrackedEvent> by QueueProperty(this, ArrayList<PNTrackedEvent>(100))

    /**
     * Property initializers and init blocks run in textual order, so flushScheduler and
     * trackedEventQueue already exist when initialize uses them; moving this block above them
     * would break construction.
     */
    init {
        initialize()
    }

    companion object {
        private const val logTag: String = "p1"
    }

    /**
     * Restore event queue from cache
     */
    fun rehydrateCache() {
        try {
            val queuedEvents = settings.getCachedEventQueue()
            if (queuedEvents.isEmpty()) {
                return Logger.logger.verbose("[$logTag] Cache is empty")
            }

            // Keeps only cached events whose eventId is not already queued; with cached ids A and
            // B and B already queued, only A is added.
            val uniqueEvents = queuedEvents.filter { event -> trackedEventQueue.none { it.eventId == event.eventId } }
            trackedEventQueue = (trackedEventQueue + uniqueEvents) as ArrayList<PNTrackedEvent>

            Logger.logger.debug("[$logTag] Rehydrated ${uniqueEvents.size} events from cache ${uniqueEvents.map { hashMapOf(it.eventId to it.action.name) }}")

            // If there are events to flush, start flushing
            if (trackedEventQueue.size > 10) {
                flushEvents()
            }
        } catch (t: Throwable) {
            Logger.logger.warn("[$logTag] Unable to rehydrate cached event queue")
        }
    }

    /**
     * Restores cached events before arming the debouncer, and holds the monitor on this so that
     * concurrent calls do not interleave the two steps.
     */
    fun initialize() = synchronized(this) {
        rehydrateCache()
        flushScheduler.schedule()
    }

    /**
     * Handle error events
     */
    fun trackError(error: Throwable) {
        val data = hashMapOf<String, Any>("error_description" to error.toString())
        this.trackEvent(PNTrackedEventAction.ERROR, data)
    }

    /**
     * Track an event
     *
     * @see [PNTrackedEvent]
     */
    fun trackEvent(action: PNTrackedEventAction, data: Map<*, *>?) {
        val event = PNTrackedEvent.create(context, action)
        if (data != null) {
            event.data = HashMap<String, JsonElement>().apply {
                // Values are converted by type: JSON values pass through, lists and maps go
                // through the toJsonArray and toJsonObject extensions, primitives are wrapped,
                // null becomes JsonNull and anything else is encoded by jsonFormat. A value that
                // fails to encode is logged and its key is left out, while the other keys are
                // kept.
                data.forEach { (key, value) ->
                    val eventKey = key as String

                    try {
                        // Parse mapped data into a json object
                        put(eventKey, when (value) {
                            is JsonElement -> value
                            is List<*> -> value.toJsonArray()
                            is Map<*, *> -> value.toJsonObject()
                            is String -> JsonPrimitive(value)
                            is Boolean -> JsonPrimitive(value)
                            is Number -> JsonPrimitive(value)
                            null -> JsonNull
                            else -> jsonFormat.encodeToJsonElement<Any>(value)
                        })
                    } catch (error: Throwable) {
                        Logger.logger.warn("[$logTag] Unable to encode event data key, $eventKey, with value: $value. ${value?.javaClass?.toString()}")
                    }
                }
            }
        }
        trackEvent(event)
    }

    /**
     * Track an event
     *
     * @see [PNTrackedEvent]
     */
    fun trackEvent(event: PNTrackedEvent) {
        // Until a PushSDK instance exists, events are dropped rather than queued.
        if (PushSDK.getInstanceOrNull() == null) {
            return Logger.logger.warn("[$logTag] Unable to track events before PushSDK has been initialized")
        }

        // Limit queue to 100 events
        if (trackedEventQueue.size >= 100) {
            // Trim events from the end of the queue
            val removeEventCount = (trackedEventQueue.size - 100) + 1
            // At the limit, the newest entries are dropped so that the new event fits: at size 100
            // one is removed, and at 103 four are removed, leaving 99.
            trackedEventQueue = trackedEventQueue.dropLast(removeEventCount) as ArrayList<PNTrackedEvent>
        }

        // A repeated eventId is ignored, so tracking the same event twice queues it once.
        if (trackedEventQueue.firstOrNull { it.eventId == event.eventId } != null) {
            // Event already exists in queue
            return Logger.logger.debug("[$logTag] Event ${event.eventId} has already been added to the tracking queue")
        }

        // Immediate event, send it now
        if (PushSDK.getInstanceOrNull() != null && enabled
            && !settings.isTrackingDisabled()
            && NetworkConfig.isNetworkAvailable
            && event.action.isImmediate()
        ) {
            // Immediate actions skip the queue and go alone to the event's own endpoint; if any
            // condition fails, they fall through and are queued like other events.
            return sendEvents(arrayListOf(event), event.endpoint, ImmediateSendCallback(this, event))
        }

        Logger.logger.verbose("[$logTag] Event ${event.eventId} added to queue")
        // Add event to queue
        this.trackedEventQueue = (trackedEventQueue + arrayListOf(event)) as ArrayList<PNTrackedEvent>
    }

    /**
     * Flush event queue with a max of 10 events per request
     */
    fun flushEvents() {
        // Without an SDK instance, tracking or a network, the queue is left untouched for a later
        // call.
        if (
            PushSDK.getInstanceOrNull() == null
            || !enabled
            || settings.isTrackingDisabled()
            || !NetworkConfig.isNetworkAvailable
        ) return

        if (flushing) return

        // Remove undeliverable events
        this.purgeFailedEvents()

        if (trackedEventQueue.isEmpty()) return

        // The batch size is the queue size, capped at 10.
        val numEventsToSend = if (trackedEventQueue.size <= 10) trackedEventQueue.size else 10
        val eventsToSend = if (trackedEventQueue.isEmpty()) ArrayList() else {
            val events = ArrayList<PNTrackedEvent>(numEventsToSend)
            // Events that require a subscription are eligible only when the user is subscribed and
            // has a subscriber id.
            val subscriptionIsAllowed = settings.isSubscribed() && settings.getSubscriberId() != null

            val remaining = ArrayList<PNTrackedEvent>()
            // Walks the queue in order, taking the first eligible events up to the batch size and
            // keeping the rest in their original order. For example, with 12 queued, no subscriber
            // and the first two requiring a subscription, events 3 to 12 are sent and the first
            // two stay.
            for (event: PNTrackedEvent in trackedEventQueue) {
                if (events.size < numEventsToSend &&
                    (subscriptionIsAllowed || !event.action.requiresSubscription)) {
                    events.add(event)
                } else {
                    remaining.add(event)
                }
            }
            // Sent events leave the queue before the request starts.
            trackedEventQueue = remaining

            events
        }

        // With nothing eligible, the flag is cleared and the debouncer is rearmed so that a later
        // flush can try again.
        if (eventsToSend.isEmpty()) {
            flushing = false
            flushScheduler.schedule()
            return
        }
        flushing = true

        // The debouncer is stopped while this batch is in flight.
        flushScheduler.cancel()

        Logger.logger.verbose("[$logTag] Flushing queue")
        sendEvents(eventsToSend, "https://events.example/event-stream", FlushTask(this, eventsToSend))
    }

    /**
     * Remove events that couldn't be sent
     */
    fun purgeFailedEvents() {
        if (trackedEventQueue.isEmpty()) return

        // Remove events that have exceeded attempt count
        val remaining = ArrayList<PNTrackedEvent>()
        for (event: PNTrackedEvent in trackedEventQueue) {
            var removed = false
            // Events with 10 or more send attempts are dropped once they have been logged, and all
            // others are kept in order.
            if (event.sendAttemptCount >= 10) {
                try {
                    Logger.logger.debug("[$logTag] Purging event: ${jsonFormat.encodeToJsonElement(event)}")
                    removed = true
                } catch (t: Throwable) {
                    Logger.logger.warn("[$logTag] Unable to purge event: ${event}")
                    Logger.logger.error(t.toString())
                }
            }

            if (!removed) {
                remaining.add(event)
            }
        }

        this.trackedEventQueue = remaining
    }

    /**
     * Send event data for tracking / analytics
     */
    fun sendEvents(
        events: ArrayList<PNTrackedEvent>,
        endpoint: String,
        onComplete: (Result<EventResult>) -> Unit
    ) {
        // Prepare events before sending
        for (event: PNTrackedEvent in events) {
            // Each event is prepared with willSend before serialization and outside the lock.
            event.willSend(settings, this.context)
        }

        synchronized(lock) {
            val json: JsonElement
            val request = try {
                json = if (events.size == 1) {
                    // Single events are sent as an object rather than an array
                    Json.encodeToJsonElement(events.first())
                } else {
                    Json.encodeToJsonElement(events)
                }
                HttpRequest(this.context, HTTPMethod.POST, endpoint, json = json)
            } catch (t: Throwable) {
                // If encoding or building the request fails, the error goes to onComplete and no
                // request is made; this return exits sendEvents.
                return onComplete(Result.failure(t))
            }

            Logger.logger.debug("[$logTag] Sending ${events.size} events: $json")
            // Success and failure are both routed back to onComplete, and the failure callback
            // also receives this manager.
            request.execute(
                SendSuccessCallback(onComplete), SendFailureCallback(onComplete, this)
            )
        }
    }
}
