/*
 * Lists the two HTTP methods a request can be built with.
 */
package com.velsarix.android.enums

internal enum class HTTPMethod { GET, POST }
