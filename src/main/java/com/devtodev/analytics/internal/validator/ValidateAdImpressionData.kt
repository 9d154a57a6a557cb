/*
 * Holds an ad impression's network and revenue, plus an optional placement and unit.
 */
package com.devtodev.analytics.internal.validator

class ValidateAdImpressionData(
    val network: String,
    val revenue: Double,
    val placement: String?,
    val unit: String?
)
