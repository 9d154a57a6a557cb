package analytics.payments

/**
 * A subscription payment: the fields and JSON of a real payment under its own code.
 */
internal class SubscriptionPaymentEvent(
    sessionId: Long,
    level: Int,
    price: Double,
    orderId: String,
    productId: String,
    currencyCode: String,
    locations: List<String>?
) : RealPaymentEvent(sessionId, level, price, orderId, productId, currencyCode, locations) {
    /**
     * getJson reads this override, so "sb" replaces "rp" in the JSON.
     */
    override val code = "sb"
}
