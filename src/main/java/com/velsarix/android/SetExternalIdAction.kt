/*
 * Saves a changed external id and reports it as a PROFILE event, and does nothing when the id
 * equals the stored value.
 */
package com.velsarix.android

import com.velsarix.android.enums.PNSettingsKey
import com.velsarix.android.enums.PNTrackedEventAction
import kotlinx.serialization.json.JsonPrimitive

internal class SetExternalIdAction(
    val externalId: String?
) : (PushSDK) -> Unit {
    override fun invoke(velsarix: PushSDK) {
        val shouldSendProfileUpdate = externalId != velsarix.settings.settingsStore.getString(PNSettingsKey.EXTERNAL_ID.key)

        // Refresh profile data (if necessary)
        if (shouldSendProfileUpdate) {
            // The id is saved before the event is tracked, so a repeat call with the same id sends
            // no second update.
            velsarix.settings.settingsStore.putString(PNSettingsKey.EXTERNAL_ID.key, externalId)
            velsarix.eventManager.trackEvent(
                PNTrackedEventAction.PROFILE, hashMapOf("external_id" to JsonPrimitive(externalId))
            )
        }
    }
}
