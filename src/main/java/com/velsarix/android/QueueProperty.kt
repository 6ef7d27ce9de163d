/*
 * Backs a queue property so that each assignment is cached and restarts the flush debounce.
 * getValue returns the same list, so anything added to it in place is neither cached nor
 * scheduled.
 */
package com.velsarix.android

import com.velsarix.android.models.PNTrackedEvent
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Every new queue is cached in settings and (re)starts the flush debounce.
 */
internal class QueueProperty(
    private val eventManager: EventManager,
    private var queue: ArrayList<PNTrackedEvent>,
) : ReadWriteProperty<Any?, ArrayList<PNTrackedEvent>> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): ArrayList<PNTrackedEvent> = queue

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: ArrayList<PNTrackedEvent>) {
        queue = value
        eventManager.settings.cacheEventQueue(value)
        eventManager.flushScheduler.schedule()
    }
}
