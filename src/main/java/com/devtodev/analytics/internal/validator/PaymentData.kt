/*
 * Holds one payment's order id, price, product id and currency code.
 */
package com.devtodev.analytics.internal.validator

class PaymentData(
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String
)
