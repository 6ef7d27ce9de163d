/*
 * Performs one HTTPS request synchronously each time it is invoked as a function object, and
 * reports the body, status and etag to onSuccess, or an error to onFailure. It sets fixed headers
 * and then the request's own headers, writes a JSON body for POST, and answers 304 replies from a
 * response cache kept in settingsStore under etagKey. Thrown errors trigger req.retry until
 * retryCount reaches 8, while rejected status codes fail at once. On every outcome the connection
 * is closed and req.release is called with releaseKey.
 */
package com.velsarix.android

import com.velsarix.android.enums.HTTPMethod
import com.velsarix.android.enums.PNSettingsKey
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

/**
 * Execute a http request and return results
 */
internal class RequestExecutor(
    private val req: HttpRequest,
    private val onSuccess: (payload: String?, statusCode: Int, etag: String?) -> Unit,
    private val onFailure: (t: Throwable) -> Unit,
    private val releaseKey: Int
) : () -> Unit {
    override fun invoke() {
        var connection: HttpsURLConnection? = null

        try {
            // Make request!
            connection = req.url.openConnection() as HttpsURLConnection

            // Set connection information
            connection.useCaches = (req.method == HTTPMethod.GET)
            // The connect and read timeouts are each 120000 ms, which is two minutes.
            connection.connectTimeout = 120000
            connection.readTimeout = 120000

            // Set required headers
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            // Apply etag if cached
            var cachedResponse: String? = null
            // The cached body is stored under HTTP_CACHE_PREFIX plus etagKey. If-None-Match is
            // sent only when that body is non-blank, so that a 304 reply can be answered from it.
            if (!req.etagKey.isNullOrBlank()) {
                cachedResponse = req.settings?.settingsStore?.getString("${PNSettingsKey.HTTP_CACHE_PREFIX.key}_${req.etagKey}")
                if (!cachedResponse.isNullOrBlank()) {
                    connection.setRequestProperty("If-None-Match", req.etagKey)
                }
            }

            // Set custom headers
            for ((key, value) in req.headers) {
                // Custom headers are applied after the defaults, so a header with the same name
                // replaces Content-Type or Accept.
                connection.setRequestProperty(key, value)
            }

            // Set request type
            connection.requestMethod = req.method.name
            connection.doInput = true

            if (req.method == HTTPMethod.POST) {
                connection.doOutput = true

                val jsonSerialized = req.json.toString()
                // Fixed-length streaming needs the byte count rather than the character count, so
                // the body is encoded to UTF-8 first; a single é counts as 2 bytes.
                val jsonBytes = jsonSerialized.toByteArray(charset = Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(jsonBytes.size)
                connection.outputStream.write(jsonBytes)
            }

            // Accepted response codes: 200, 202, 204 and 304
            if (connection.responseCode == 200 || connection.responseCode == 202
                || connection.responseCode == 204 || connection.responseCode == 304
            ) {
                var response = ""

                // Get response data
                if (connection.responseCode == 304 && !cachedResponse.isNullOrBlank()) {
                    Logger.logger.debug("Using cached response")
                    // Return cached response
                    response = cachedResponse
                } else {
                    val scanner = java.util.Scanner(connection.inputStream, "utf-8")
                    // The \\A delimiter makes the whole stream a single token, and an empty stream
                    // gives an empty string.
                    response = if (scanner.useDelimiter("\\A").hasNext()) scanner.next() else ""
                    scanner.close()

                    // Cache response
                    if (!req.etagKey.isNullOrBlank()) {
                        req.settings?.settingsStore?.putString("${PNSettingsKey.HTTP_CACHE_PREFIX.key}_${req.etagKey}", response)
                    }
                }

                // Dispatch success callback
                this.onSuccess(response, connection.responseCode, connection.getHeaderField("etag"))
            } else {
                Logger.logger.error("Failed request. ${connection.responseCode} - ${connection.responseMessage}")
                // Rejected status codes fail immediately and are never retried, because no
                // exception is thrown.
                this.onFailure(java.io.IOException("Failed request. ${connection.responseCode}"))
            }
        } catch (t: Throwable) {
            if (t is ConnectException || t is UnknownHostException) {
                Logger.logger.error("Could not establish network connection. Thrown from ${t.javaClass.name}")
            } else {
                Logger.logger.error("Error encountered during network request. ${t.javaClass.name} ${t.message ?: "Unknown request error"}")
            }

            // Only thrown errors are retried. Once the retry is handed off, this invocation
            // returns without calling onFailure, although the finally block still runs.
            if (req.retryCount < 8) {
                // Retry up to a max of 8 times
                req.retry(onSuccess, onFailure)
                return
            }

            this.onFailure(t)
        } finally {
            // Runs on every path, including retries, so each invocation releases its own
            // releaseKey.
            connection?.disconnect()
            req.release(this.releaseKey)
        }
    }
}
