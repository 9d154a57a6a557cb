/*
 * Builds the JSON record, code "sc", for joining a social network, with the user's level, the
 * session and the locations, timed at construction.
 */
package analytics.social

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class SocialNetworkEvent(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "sc"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("socialNetwork", socialNetwork)
            // A null list leaves the locations key out.
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
