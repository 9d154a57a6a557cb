/*
 * Builds the JSON record, code "rp", for a money payment: price, currency code, order and product
 * ids, with session, level and locations.
 */
package analytics.payments

import analytics.events.PurchaseInfo
import org.json.JSONArray
import org.json.JSONObject

internal open class RealPaymentEvent(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val locations: List<String>?
) : PurchaseInfo {
    /**
     * getJson reads code through its getter, so SubscriptionPaymentEvent's override writes "sb"
     * here instead.
     */
    override val code = "rp"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            // A NaN or infinite price makes getJson throw JSONException.
            accumulate("price", price)
            accumulate("orderId", orderId)
            accumulate("productId", productId)
            accumulate("currencyCode", currencyCode)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
