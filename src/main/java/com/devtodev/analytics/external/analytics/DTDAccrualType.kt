/*
 * Ways to gain currency; the value 0 or 1 is what gets stored.
 */
package com.devtodev.analytics.external.analytics

enum class DTDAccrualType(val value: Int) {
    Earned(0),
    Bought(1)
}
