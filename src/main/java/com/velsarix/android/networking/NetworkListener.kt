/*
 * Declares an internal interface with no members, usable only as a marker type.
 */
package com.velsarix.android.networking

internal interface NetworkListener
