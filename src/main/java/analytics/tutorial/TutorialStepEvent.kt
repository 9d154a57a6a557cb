/*
 * Builds the JSON record, code "tr", for a tutorial step reached, with the user's level, the
 * session and the locations.
 */
package analytics.tutorial

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class TutorialStepEvent(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "tr"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            // The step is written as given; nothing here checks its range or whether it repeats.
            accumulate("step", step)
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
