/*
 * Holds the SDK singleton and the public entry points. initialize() builds a fresh PushSDK on the
 * application context, records the ConnectivityManager for NetworkConfig, publishes the instance
 * and only then creates the EventManager. A second call therefore replaces the previous instance.
 * trackScreenView and setExternalId do nothing until initialize has run.
 */
package com.velsarix.android

import android.content.Context
import android.net.ConnectivityManager
import com.velsarix.android.networking.NetworkConfig

class PushSDK private constructor(context: Context) {
    internal val settings = PNSettingsManager(context)
    internal val sessionManager = SessionManager()
    /**
     * Assigned only in initialize, after the instance is published; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var eventManager: EventManager
        private set
    var appMessageController: AppMessageController? = null

    companion object {
        @Volatile
        private var instance: PushSDK? = null

        fun initialize(context: Context): PushSDK {
            val app = context.applicationContext
            NetworkConfig.connectivityManager = app.getSystemService(ConnectivityManager::class.java)
            val sdk = PushSDK(app)
            // Set first, so that a restored queue can flush while the EventManager starts.
            instance = sdk
            sdk.eventManager = EventManager(sdk.settings, app)
            return sdk
        }

        internal fun getInstanceOrNull(): PushSDK? = instance

        fun trackScreenView(pageUrl: String?, tags: List<String>? = null) {
            instance?.let(ScreenViewTracker(pageUrl, tags))
        }

        fun setExternalId(externalId: String?) {
            instance?.let(SetExternalIdAction(externalId))
        }
    }
}
