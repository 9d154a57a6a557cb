/*
 * Builds the JSON record, code "ip", for an in-app purchase: its id, its type, its amount and the
 * resources it involved, with level, session and locations.
 */
package analytics.payments

import event.JsonAccumulator
import event.PaymentBaseEvent
import event.ResourceBalance
import org.json.JSONArray
import org.json.JSONObject

internal class PurchaseEvent(
    val level: Int,
    val sessionId: Long,
    val amount: Long,
    val resources: ResourceBalance,
    val purchaseType: String,
    val purchaseId: String,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "ip"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            // amount is a whole number (Long), unlike the Double price of the payment events.
            accumulate("amount", amount)
            // JsonAccumulator writes the resources into this object under the key "resources".
            JsonAccumulator.accumulateBalance("resources", resources, this)
            accumulate("purchaseType", purchaseType)
            accumulate("purchaseId", purchaseId)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
