package com.devtodev.analytics.external.analytics

/**
 * A duration of zero or less is replaced by the seconds since the progression started.
 */
class DTDFinishProgressionEventParameters(
    val successfulCompletion: Boolean,
    val duration: Int,
    val spent: Map<String, Long>,
    val earned: Map<String, Long>
)
