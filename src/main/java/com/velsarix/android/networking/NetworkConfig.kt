/*
 * Holds the ConnectivityManager set by PushSDK.initialize and answers whether sending is possible;
 * with no active network it reports false.
 */
package com.velsarix.android.networking

import android.net.ConnectivityManager

internal object NetworkConfig {
    var connectivityManager: ConnectivityManager? = null

    /** The active network is connected; true while no ConnectivityManager is known. */
    val isNetworkAvailable: Boolean
        get() = connectivityManager?.let { it.activeNetworkInfo?.isConnected == true } ?: true
}
