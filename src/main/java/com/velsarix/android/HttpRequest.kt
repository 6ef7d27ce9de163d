/*
 * Wraps one HTTP call and hands it to a single background thread that all requests share, so calls
 * run one at a time in the order they were submitted. execute() registers the request under a
 * fresh key in a static map, which keeps it reachable until release() is called with that key.
 * retry() bumps retryCount and goes through execute() again, so each attempt gets a new key.
 * settings is read from the singleton on every access and is null before PushSDK.initialize.
 */
package com.velsarix.android

import android.content.Context
import com.velsarix.android.enums.HTTPMethod
import kotlinx.serialization.json.JsonElement
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal class HttpRequest(
    context: Context,
    val method: HTTPMethod,
    endpoint: String,
    val json: JsonElement? = null,
    val etagKey: String? = null,
) {
    val url = URL(endpoint)
    val headers = HashMap<String, String>()
    val settings: PNSettingsManager?
        get() = PushSDK.getInstanceOrNull()?.settings
    var retryCount = 0
        private set

    fun execute(onSuccess: (String?, Int, String?) -> Unit, onFailure: (Throwable) -> Unit) {
        val key = nextKey.incrementAndGet()
        inFlight[key] = this
        // Android forbids network work on the main thread.
        executor.execute(RequestExecutor(this, onSuccess, onFailure, key))
    }

    fun release(key: Int) {
        inFlight.remove(key)
    }

    fun retry(onSuccess: (String?, Int, String?) -> Unit, onFailure: (Throwable) -> Unit) {
        retryCount++
        execute(onSuccess, onFailure)
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        private val nextKey = AtomicInteger()
        private val inFlight = ConcurrentHashMap<Int, HttpRequest>()
    }
}
