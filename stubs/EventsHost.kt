// Stand-in for the events host, events.example, which cannot be had here: a MockWebServer made HTTPS
// with a certificate for events.example made at run time, on 127.0.0.1:443 (stubs/hosts points the
// name there), trusted by HttpsURLConnection. It answers 202 to what a test has not enqueued otherwise.
package com.velsarix.android

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

object EventsHost {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("events.example").build()
    private val handshake = HandshakeCertificates.Builder()
        .heldCertificate(certificate).addTrustedCertificate(certificate.certificate).build()

    fun start(): MockWebServer {
        HttpsURLConnection.setDefaultSSLSocketFactory(handshake.sslSocketFactory())
        return MockWebServer().apply {
            useHttps(handshake.sslSocketFactory(), false)
            (dispatcher as QueueDispatcher).setFailFast(MockResponse().setResponseCode(202))
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }
}
