/*
 * Keeps one mutable session whose string attributes last as long as the manager.
 */
package com.velsarix.android

internal class SessionManager {
    val currentSession = Session()

    class Session {
        val attributes = HashMap<String, String>()
    }
}
