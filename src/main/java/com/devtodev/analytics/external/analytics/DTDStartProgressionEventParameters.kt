/*
 * Optional source and difficulty given when a progression starts.
 */
package com.devtodev.analytics.external.analytics

class DTDStartProgressionEventParameters(
    val source: String?,
    val difficulty: Int?
)
