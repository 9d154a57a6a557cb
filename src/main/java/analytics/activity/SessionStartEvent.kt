/*
 * Builds the JSON record, code "ss", with the session id, the user's level and the locations,
 * timed when the object is built.
 */
package analytics.activity

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class SessionStartEvent(
    val sessionId: Long,
    val level: Int,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "ss"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            // A null list leaves the locations key out, because JSONObject removes a key that is
            // put with null.
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
