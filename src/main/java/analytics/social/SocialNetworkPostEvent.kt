/*
 * Builds the JSON record, code "sp", for a social network post: a name and a reason, with level,
 * session and locations.
 */
package analytics.social

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class SocialNetworkPostEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val reason: String,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "sp"
    /**
     * Set at construction, so the JSON holds the moment the event was built.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("name", name)
            accumulate("reason", reason)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
