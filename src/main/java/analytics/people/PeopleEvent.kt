package analytics.people

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null commit is a pending clear of every property and is written as JSON null.
 */
internal class PeopleEvent(
    val level: Int,
    val sessionId: Long,
    val commit: Map<String, Any?>?,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "pp"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            // put with JSONObject.NULL keeps the key present as null; accumulate with a plain null
            // would drop the key and lose the clear.
            put("commit", commit?.let { JSONObject(it) } ?: JSONObject.NULL)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
