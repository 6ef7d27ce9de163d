/*
 * Declares an internal abstract class with no members, which only subclasses can instantiate.
 */
package com.velsarix.android.wrappers

internal abstract class SdkWrapper
