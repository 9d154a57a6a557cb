/*
 * Builds the JSON record, code "cb", with the current resource balances, the session and the
 * level; unlike most events it has no locations.
 */
package analytics.events

import event.JsonAccumulator
import event.PaymentBaseEvent
import event.ResourceBalance
import org.json.JSONObject

internal class BalanceEvent(
    val sessionId: Long,
    val balances: ResourceBalance,
    val level: Int
) : PaymentBaseEvent {
    override val code = "cb"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            // JsonAccumulator writes balances into this same object under the key "balances".
            JsonAccumulator.accumulateBalance("balances", balances, this)
            accumulate("level", level)
        }.toString()
}
