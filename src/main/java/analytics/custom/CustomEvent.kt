/*
 * Builds the JSON record, code "ce", for a named app event with its parameters, the user's level,
 * the session and the locations.
 */
package analytics.custom

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "ce"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("name", name)
            // The map is copied into a nested JSON object; maps and collections among its values
            // become nested JSON too.
            accumulate("parameters", JSONObject(parameters))
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
