/*
 * Flags per action: only PROFILE needs a subscription and is sent immediately.
 */
package com.velsarix.android.enums

internal enum class PNTrackedEventAction(val requiresSubscription: Boolean, private val immediate: Boolean) {
    ERROR(false, false),
    VIEW_PAGE(false, false),
    PROFILE(true, true);

    fun isImmediate(): Boolean = immediate
}
