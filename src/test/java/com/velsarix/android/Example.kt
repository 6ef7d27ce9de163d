/*
 * Runs the SDK end to end against the events host. It sets an external id, tracks two screen
 * views, advances the main looper 15 seconds so that delayed posts run, and then prints up to two
 * requests.
 */
package com.velsarix.android

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The app's part: run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = EventsHost.start()
        PushSDK.initialize(RuntimeEnvironment.getApplication())
        PushSDK.setExternalId("user-42")
        PushSDK.trackScreenView("/home")
        PushSDK.trackScreenView("/cart", listOf("sale"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        repeat(2) {
            // A 10-second wait that times out ends only this iteration; the loop still tries once
            // more.
            val request = host.takeRequest(10, TimeUnit.SECONDS) ?: return@repeat
            println("${request.path} ${request.body.readUtf8()}")
        }
        host.shutdown()
    }
}
