/*
 * Adapts the raw success and failure callbacks of HttpRequest.execute into one Result-based
 * completion, then decides what happens to the events after a send. A failure reaches the
 * completion before it is reported through trackError, so any requeueing runs first.
 */
package com.velsarix.android

import com.velsarix.android.models.PNTrackedEvent

internal class EventResult(val payload: String?, val statusCode: Int)

internal class SendSuccessCallback(
    private val onComplete: (Result<EventResult>) -> Unit,
) : (String?, Int, String?) -> Unit {
    /**
     * The etag argument is dropped; only the body and the status reach the Result.
     */
    override fun invoke(payload: String?, statusCode: Int, etag: String?) =
        onComplete(Result.success(EventResult(payload, statusCode)))
}

internal class SendFailureCallback(
    private val onComplete: (Result<EventResult>) -> Unit,
    private val eventManager: EventManager,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        onComplete(Result.failure(error))
        eventManager.trackError(error)
    }
}

/** A failed batch goes back to the head of the queue; then the next flush is scheduled. */
internal class FlushTask(
    private val eventManager: EventManager,
    private val events: ArrayList<PNTrackedEvent>,
) : (Result<EventResult>) -> Unit {
    override fun invoke(result: Result<EventResult>) {
        if (result.isFailure) {
            // Prepending keeps the original order: a failed batch [a, b], with [c] queued since,
            // becomes [a, b, c].
            eventManager.trackedEventQueue = (events + eventManager.trackedEventQueue) as ArrayList<PNTrackedEvent>
        }
        // Cleared on success and failure alike, so flushing is never left set once a send has
        // completed.
        eventManager.flushing = false
        eventManager.flushScheduler.schedule()
    }
}

/** A failed immediate event is queued. */
internal class ImmediateSendCallback(
    private val eventManager: EventManager,
    private val event: PNTrackedEvent,
) : (Result<EventResult>) -> Unit {
    override fun invoke(result: Result<EventResult>) {
        if (result.isFailure) {
            // The failed event goes to the tail, behind anything already queued; a success leaves
            // the queue untouched.
            eventManager.trackedEventQueue = (eventManager.trackedEventQueue + event) as ArrayList<PNTrackedEvent>
        }
    }
}
