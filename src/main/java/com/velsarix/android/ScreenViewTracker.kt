/*
 * Records a page view for the SDK and keeps the session's current_screen attribute in step with
 * it. It then asks the app message controller, when one exists, to re-evaluate messages.
 */
package com.velsarix.android

import com.velsarix.android.enums.PNTrackedEventAction

internal class ScreenViewTracker(val pageUrl: String?, val tags: List<String>?) : (PushSDK) -> Unit {
    override fun invoke(velsarix: PushSDK) {
        val data = hashMapOf<String, Any?>(
            "page_url" to pageUrl,
        )
        // Tags are attached only when the list is non-empty, but a null pageUrl is still sent and
        // becomes JsonNull.
        if (tags?.isNotEmpty() == true) {
            data["tags"] = tags
        }

        velsarix.eventManager.trackEvent(PNTrackedEventAction.VIEW_PAGE, data)

        // Remember the current screen for this session
        val session = velsarix.sessionManager.currentSession
        if (pageUrl.isNullOrBlank()) {
            session.attributes.remove("current_screen")
        } else {
            session.attributes.put("current_screen", pageUrl)
        }

        velsarix.appMessageController?.evaluateMessages(null)
    }
}
