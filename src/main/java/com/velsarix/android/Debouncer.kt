/*
 * Delays an action on the main thread and restarts the wait on every schedule(). With seconds =
 * 10, calls at 0 s and 4 s run the action once, at 14 s.
 */
package com.velsarix.android

import android.os.Handler
import android.os.Looper

/**
 * Runs the action once, the given seconds after the last schedule().
 */
internal class Debouncer(private val action: () -> Unit, private val seconds: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { action() }

    fun schedule() {
        cancel()
        handler.postDelayed(runnable, seconds * 1000)
    }

    fun cancel() = handler.removeCallbacks(runnable)
}
