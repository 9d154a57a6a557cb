/*
 * Builds the JSON record, code "adrv", for one ad impression: network, revenue, source, optional
 * placement and unit, and locations, within a session.
 */
package analytics.events

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class AdImpressionEvent(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val source: String,
    val placement: String?,
    val unit: String?,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "adrv"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("network", network)
            // A NaN or infinite revenue makes JSONObject throw JSONException, so getJson fails.
            accumulate("revenue", revenue)
            accumulate("source", source)
            // A null placement or unit leaves that key out.
            accumulate("placement", placement)
            accumulate("unit", unit)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
