/*
 * Converts loosely typed Kotlin values into kotlinx JsonElement trees, recursing through lists and
 * maps. For example, listOf(1, null, listOf("b")) becomes [1,null,["b"]]. Existing JsonElements
 * pass through unchanged. Other types go to the default Json format, which throws for any type it
 * has no serializer for.
 */
package com.velsarix.android.extensions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

internal val jsonFormat: Json = Json

internal fun List<*>.toJsonArray(): JsonArray = JsonArray(map { it.toJsonElement() })

internal fun Map<*, *>.toJsonObject(): JsonObject =
    JsonObject(entries.associate { (key, value) -> key as String to value.toJsonElement() })

// Nested values are converted by the same kinds as EventManager.trackEvent.
private fun Any?.toJsonElement(): JsonElement = when (this) {
    is JsonElement -> this
    is List<*> -> toJsonArray()
    is Map<*, *> -> toJsonObject()
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    null -> JsonNull
    else -> jsonFormat.encodeToJsonElement<Any>(this)
}
