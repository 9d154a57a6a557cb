/*
 * Builds the JSON record, code "rh", that lists restored purchases as an array of the given JSON
 * objects.
 */
package analytics.payments

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class RestoredPurchasesEvent(val purchases: List<JSONObject>) : PaymentBaseEvent {
    override val code = "rh"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            // An empty list yields an empty array.
            accumulate("purchases", JSONArray(purchases))
        }.toString()
}
