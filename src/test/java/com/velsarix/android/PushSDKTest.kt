/*
 * Tests the SDK end to end under Robolectric against one shared HTTPS events host. Each test
 * initializes a fresh singleton and drives the public calls, the event manager or the stored
 * settings. It then advances the main looper so that debounced flushes run, and checks what the
 * host received or what is still queued. queue() and settings() go through the current singleton,
 * so they work only after initialize.
 */
package com.velsarix.android

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.velsarix.android.enums.HTTPMethod
import com.velsarix.android.enums.PNSettingsKey
import com.velsarix.android.enums.PNTrackedEventAction
import com.velsarix.android.models.PNTrackedEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushSDKTest {
    companion object {
        // One events host for all tests; each test takes every request it causes.
        private val host = EventsHost.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity = shadowOf(connectivityManager)

    /**
     * Moves the main looper's clock ahead 15 seconds, running every post due by then, including
     * Debouncer schedules.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

    /** Lets the debounce pass until the events host receives the next request. */
    private fun next(): RecordedRequest {
        // At most 20 rounds of idling plus a 500 ms wait, so about 10 seconds of real waiting
        // before giving up.
        repeat(20) {
            idle()
            host.takeRequest(500, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("the events host received nothing")
    }

    /** The next events the events host receives, however they are batched. */
    private fun nextEvents(count: Int): List<JsonElement> {
        val events = ArrayList<JsonElement>()
        // A batch body is a JSON array and a lone event is an object: bodies [a, b] and then c
        // give three events. A batch larger than needed can push the list past count.
        while (events.size < count) next().json().let { events += it as? JsonArray ?: listOf(it) }
        return events
    }

    /**
     * readUtf8 consumes the recorded body, so each request can be parsed only once.
     */
    private fun RecordedRequest.json(): JsonElement = Json.parseToJsonElement(body.readUtf8())

    /**
     * Returns the primitive's text, so numbers come back as strings, such as sendAttemptCount 2 as
     * "2"; a field that holds an object or an array throws.
     */
    private fun JsonElement.field(name: String) = jsonObject[name]?.jsonPrimitive?.content

    private fun queue() = PushSDK.getInstanceOrNull()!!.eventManager.trackedEventQueue

    private fun settings() = PushSDK.getInstanceOrNull()!!.settings.settingsStore

    @Test
    fun initializeRestoresCachedQueueAndFlushesAfterDebounce() {
        val cached = PNTrackedEvent.create(app, PNTrackedEventAction.VIEW_PAGE)
        // A separate settings manager writes to the same SharedPreferences file, so the cached
        // queue exists before the SDK starts.
        PNSettingsManager(app).cacheEventQueue(listOf(cached))
        PushSDK.initialize(app)
        assertEquals(listOf(cached.eventId), queue().map { it.eventId })

        // A single queued event is sent as a bare object, which is why field() is applied to the
        // body directly.
        assertEquals(cached.eventId, next().json().field("eventId"))
    }

    @Test
    fun trackScreenViewQueuesEventSetsScreenAndEvaluatesMessages() {
        val sdk = PushSDK.initialize(app)
        val screens = ArrayList<String?>()
        sdk.appMessageController = object : AppMessageController {
            override fun evaluateMessages(trigger: String?) {
                // Records the current_screen attribute as it stands each time messages are
                // evaluated.
                screens += sdk.sessionManager.currentSession.attributes["current_screen"]
            }
        }
        PushSDK.trackScreenView("/cart", listOf("sale"))
        PushSDK.trackScreenView("", emptyList())
        // An empty page URL is expected to clear current_screen rather than store an empty string.
        assertEquals(listOf("/cart", null), screens)

        val events = next().json() as JsonArray
        assertEquals(Json.parseToJsonElement("""{"page_url":"/cart","tags":["sale"]}"""), events[0].jsonObject["data"])
        // Both views arrive as one array; empty tags leave no tags key, while the empty URL is
        // kept.
        assertEquals(Json.parseToJsonElement("""{"page_url":""}"""), events[1].jsonObject["data"])
    }

    @Test
    fun setExternalIdSendsProfileAloneOnlyWhenChanged() {
        PushSDK.initialize(app)
        PushSDK.setExternalId("user-1")
        // Taken without idle(), because the profile is expected to go out at once rather than
        // after the debounce.
        val profile = host.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/profile", profile.path)
        val event = profile.json()
        assertEquals("PROFILE", event.field("action"))
        assertEquals(JsonObject(mapOf("external_id" to JsonPrimitive("user-1"))), event.jsonObject["data"])
        assertEquals("user-1", settings().getString(PNSettingsKey.EXTERNAL_ID.key))

        // The same id again sends nothing: the next request is the screen view's.
        PushSDK.setExternalId("user-1")
        PushSDK.trackScreenView("/home")
        // A second /profile request would arrive first, so an /event-stream path shows that the
        // repeated id sent nothing.
        assertEquals("/event-stream", next().path)
    }

    @Test
    fun batchesHoldAtMostTenAndOneEventGoesAsObject() {
        PushSDK.initialize(app)
        repeat(11) { PushSDK.trackScreenView("/page$it") }

        // Eleven views split into ten in the first array, /page0 to /page9, and /page10 alone as
        // an object.
        val batch = next()
        assertEquals("/event-stream", batch.path)
        assertEquals(10, (batch.json() as JsonArray).size)
        val rest = next().json()
        assertEquals("/page10", rest.jsonObject["data"]!!.field("page_url"))
    }

    @Test
    fun offlineOrTrackingDisabledSendsNothingUntilBoth() {
        PushSDK.initialize(app)
        val network = connectivityManager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        PushSDK.setExternalId("user-1")
        PushSDK.trackScreenView("/home")
        idle()
        // While offline, both events stay queued in the order they were tracked, including the
        // immediate profile.
        assertEquals(listOf("PROFILE", "VIEW_PAGE"), queue().map { it.action.name })

        connectivity.setActiveNetworkInfo(network)
        settings().putString(PNSettingsKey.TRACKING_DISABLED.key, "true")
        idle()
        // Back online but with tracking disabled, nothing leaves the queue.
        assertEquals(2, queue().size)

        settings().putString(PNSettingsKey.TRACKING_DISABLED.key, "false")
        // The queue waits for its next change; the profile waits for a subscription.
        PushSDK.trackScreenView("/cart")
        // The two views go out as one batch; PROFILE stays behind because no subscription is
        // stored.
        assertEquals(listOf("VIEW_PAGE", "VIEW_PAGE"), (next().json() as JsonArray).map { it.field("action") })
        assertEquals(listOf("PROFILE"), queue().map { it.action.name })
    }

    @Test
    fun eventsNeedingSubscriptionWaitForSubscribedAndSubscriberId() {
        PushSDK.initialize(app)
        // Disabling tracking first keeps the profile from being sent at once, so it ends up in the
        // queue.
        settings().putString(PNSettingsKey.TRACKING_DISABLED.key, "true")
        PushSDK.setExternalId("user-1")
        settings().putString(PNSettingsKey.TRACKING_DISABLED.key, "false")
        settings().putString(PNSettingsKey.SUBSCRIBED.key, "true")
        idle()
        // Being subscribed without a subscriber id is not enough.
        assertEquals(1, queue().size)

        settings().putString(PNSettingsKey.SUBSCRIBED.key, "false")
        settings().putString(PNSettingsKey.SUBSCRIBER_ID.key, "sub-1")
        idle()
        // A subscriber id without being subscribed is not enough either.
        assertEquals(1, queue().size)

        settings().putString(PNSettingsKey.SUBSCRIBED.key, "true")
        val event = next().json()
        assertEquals("PROFILE", event.field("action"))
        // willSend stamps the id at send time, not when the event was queued.
        assertEquals("sub-1", event.field("subscriberId"))
    }

    @Test
    fun restartRestoresQueueOnceAndFlushesMoreThanTenAtOnce() {
        PushSDK.initialize(app)
        repeat(11) { PushSDK.trackScreenView("/page$it") }

        // The second initialize restores the eleven cached views from settings.
        val sdk = PushSDK.initialize(app)
        // Flushed while starting, before any debounce.
        assertEquals(10, (host.takeRequest(10, TimeUnit.SECONDS)!!.json() as JsonArray).size)
        // Rehydrating again leaves only the unsent /page10, not a second copy of the restored
        // queue.
        sdk.eventManager.rehydrateCache()
        assertEquals(listOf("/page10"), queue().map { it.data!!["page_url"]!!.jsonPrimitive.content })
    }

    @Test
    fun batchRejectedByHostIsRequeuedAndFlushingGoesOn() {
        PushSDK.initialize(app)
        // Only the first response is 500; later requests get the host's default 202.
        host.enqueue(MockResponse().setResponseCode(500))
        PushSDK.trackScreenView("/home")

        // Expected: the view's first attempt, its resend after requeueing, then the ERROR event
        // that reports the failure.
        val events = nextEvents(3)
        assertEquals(listOf("VIEW_PAGE", "VIEW_PAGE", "ERROR"), events.map { it.field("action") })
        assertEquals("2", events[1].field("sendAttemptCount"))
    }

    @Test
    fun batchFailingForGoodIsRetriedEightTimesThenRequeuedAndReported() {
        PushSDK.initialize(app)
        // Nine dropped connections cover the first send plus eight retries of the same body.
        repeat(9) { host.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }
        PushSDK.trackScreenView("/home")

        val first = next().body.readUtf8()
        repeat(8) { assertEquals(first, host.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()) }
        // After the ninth failure the view is requeued and resent together with the reported
        // error.
        val events = nextEvents(2)
        assertEquals(listOf("VIEW_PAGE", "ERROR"), events.map { it.field("action") })
        assertEquals("2", events[0].field("sendAttemptCount"))
        assertEquals(true, events[1].jsonObject["data"]!!.field("error_description")!!.isNotEmpty())
    }

    @Test
    fun rejectedImmediateEventIsQueuedWithoutRetryAndReported() {
        PushSDK.initialize(app)
        // The subscription is set up with a subscriber id, so the profile is sent immediately.
        settings().putString(PNSettingsKey.SUBSCRIBED.key, "true")
        settings().putString(PNSettingsKey.SUBSCRIBER_ID.key, "sub-1")
        host.enqueue(MockResponse().setResponseCode(500))
        PushSDK.setExternalId("user-1")
        assertEquals("/profile", host.takeRequest(10, TimeUnit.SECONDS)!!.path)

        // The rejected profile is queued rather than retried, then flushed with the ERROR event;
        // its second attempt shows as 2.
        val events = nextEvents(2)
        assertEquals(listOf("PROFILE", "ERROR"), events.map { it.field("action") })
        assertEquals("2", events[0].field("sendAttemptCount"))
    }

    @Test
    fun httpRequestSendsHeadersAndReturnsCachedBodyOn304() {
        PushSDK.initialize(app)
        host.enqueue(MockResponse().setBody("fresh").setHeader("ETag", "v1"))
        host.enqueue(MockResponse().setResponseCode(304))
        // Holds each outcome, either a formatted success string or the failure Throwable; a
        // Throwable fails the comparison.
        val results = LinkedBlockingQueue<Any>()
        val expected = listOf("fresh 200 v1", "fresh 304 null")
        // Requests go one after another; each poll waits up to 10 seconds for that request's
        // outcome before the next request is built.
        for (result in expected) {
            val request = HttpRequest(app, HTTPMethod.POST, "https://events.example/data", JsonPrimitive(1), "user-1")
            request.headers["X-Client"] = "test"
            // The first request gets the fresh body with status 200 and ETag v1; the second
            // request's 304 gives back the earlier body with status 304 and no ETag.
            request.execute({ payload, status, etag -> results.add("$payload $status $etag") }, { results.add(it) })
            assertEquals(result, results.poll(10, TimeUnit.SECONDS))
        }

        val fresh = host.takeRequest()
        assertEquals("application/json; charset=utf-8", fresh.getHeader("Content-Type"))
        assertEquals("test", fresh.getHeader("X-Client"))
        // A JsonPrimitive(1) body is serialized as the text 1.
        assertEquals("1", fresh.body.readUtf8())
        assertNull(fresh.getHeader("If-None-Match"))
        assertEquals("user-1", host.takeRequest().getHeader("If-None-Match"))
    }

    @Test
    fun queueRefusesRepeatedEventIdAndKeepsAtMostHundred() {
        val eventManager = PushSDK.initialize(app).eventManager
        PushSDK.trackScreenView("/first")
        // Tracking the same event object again reuses its eventId, and the event is refused.
        eventManager.trackEvent(queue().first())
        assertEquals(1, queue().size)

        repeat(104) { PushSDK.trackScreenView("/page$it") }
        // 1 + 104 = 105 views against a cap of 100; the newest, /page103, is still last.
        assertEquals(100, queue().size)
        assertEquals("/page103", queue().last().data!!["page_url"]!!.jsonPrimitive.content)
    }

    @Test
    fun flushPurgesEventsWithTenAttemptsAndKeepsOneBatchInFlight() {
        val eventManager = PushSDK.initialize(app).eventManager
        // Delays the first response's headers by one second, so that batch is still in flight when
        // flushEvents runs again.
        host.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        repeat(12) { PushSDK.trackScreenView("/page$it") }
        // The first event now has ten attempts and is expected to be purged instead of sent.
        queue().first().sendAttemptCount = 10

        eventManager.flushEvents()
        eventManager.flushEvents()
        // 12 events − 1 purged − 10 in the first batch = 1; the second flushEvents sends nothing
        // while that batch is in flight.
        assertEquals(1, queue().size)
        val batch = host.takeRequest(10, TimeUnit.SECONDS)!!.json() as JsonArray
        assertEquals("/page1", batch[0].jsonObject["data"]!!.field("page_url"))
        // The leftover /page11 goes out once the first batch completes.
        assertEquals("/page11", next().json().jsonObject["data"]!!.field("page_url"))
    }

    @Test
    fun trackEventEncodesEachKindAndDropsOnlyWhatCannotBeEncoded() {
        val eventManager = PushSDK.initialize(app).eventManager
        eventManager.trackEvent(PNTrackedEventAction.VIEW_PAGE, mapOf(
            "text" to "a", "flag" to true, "number" to 1.5, "list" to listOf(1, null, listOf("b")),
            "map" to mapOf("key" to mapOf("inner" to false)), "json" to JsonPrimitive(2), "none" to null, "object" to Any(),
        ))
        val expected = """{"text":"a","flag":true,"number":1.5,"list":[1,null,["b"]],"map":{"key":{"inner":false}},"json":2,"none":null}"""
        // Every key except object survives, and none is kept as an explicit null.
        assertEquals(Json.parseToJsonElement(expected), JsonObject(queue().last().data!!))
    }
}
