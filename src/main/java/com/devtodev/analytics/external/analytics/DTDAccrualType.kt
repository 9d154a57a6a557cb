package com.devtodev.analytics.external.analytics

enum class DTDAccrualType(val value: Int) {
    Earned(0),
    Bought(1)
}

fun getAccrualType(value: Int): DTDAccrualType = DTDAccrualType.values().first { it.value == value }
