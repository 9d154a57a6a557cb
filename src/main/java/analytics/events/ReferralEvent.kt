/*
 * Builds the JSON record, code "rf", carrying referral data for a session: one nullable field per
 * DTDReferralProperty name.
 */
package analytics.events

import event.PaymentBaseEvent
import org.json.JSONObject

internal class ReferralEvent(
    val sessionId: Long,
    val source: String?,
    val campaign: String?,
    val content: String?,
    val medium: String?,
    val term: String?
) : PaymentBaseEvent {
    override val code = "rf"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            // Each null field leaves its key out, so a referrer with only a source yields code,
            // timestamp, sessionId and source.
            accumulate("source", source)
            accumulate("campaign", campaign)
            accumulate("content", content)
            accumulate("medium", medium)
            accumulate("term", term)
        }.toString()
}
