/*
 * Forwards messages to android.util.Log at four levels, all under one tag, through the shared
 * logger instance.
 */
package com.velsarix.android

import android.util.Log

internal class Logger {
    fun verbose(message: String) { Log.v(TAG, message) }
    fun debug(message: String) { Log.d(TAG, message) }
    fun warn(message: String) { Log.w(TAG, message) }
    fun error(message: String) { Log.e(TAG, message) }

    companion object {
        private const val TAG = "Velsarix"
        val logger = Logger()
    }
}
