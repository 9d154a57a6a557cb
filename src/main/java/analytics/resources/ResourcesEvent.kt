/*
 * Builds the JSON record, code "rc", with bought and earned amounts nested by currency and then by
 * source, plus level and session.
 */
package analytics.resources

import event.PaymentBaseEvent
import org.json.JSONObject

/**
 * Currency accruals of a session: amounts per currency, per source.
 */
internal class ResourcesEvent(
    val level: Int,
    val bought: Map<String, Map<String, Long>>,
    val earned: Map<String, Map<String, Long>>,
    val sessionId: Long
) : PaymentBaseEvent {
    override val code = "rc"
    /**
     * A var written under "timestamp", so the event time can still be moved before getJson runs.
     */
    var createdTime = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", createdTime)
            accumulate("level", level)
            accumulate("bought", JSONObject(bought))
            accumulate("earned", JSONObject(earned))
            accumulate("sessionId", sessionId)
        }.toString()
}
