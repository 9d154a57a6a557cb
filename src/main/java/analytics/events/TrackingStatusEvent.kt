/*
 * Builds the JSON record, code "ts", that reports whether tracking is on, timed at construction
 * and tied to no session or level.
 */
package analytics.events

import event.PaymentBaseEvent
import org.json.JSONObject

internal class TrackingStatusEvent(val isEnabled: Boolean) : PaymentBaseEvent {
    override val code = "ts"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("isEnabled", isEnabled)
        }.toString()
}
