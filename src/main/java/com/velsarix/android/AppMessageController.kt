/*
 * Declares the hook the app supplies, which the SDK calls with an optional trigger.
 */
package com.velsarix.android

/**
 * Handed in by the app; asked to evaluate its messages after each screen view.
 */
interface AppMessageController {
    fun evaluateMessages(trigger: String?)
}
