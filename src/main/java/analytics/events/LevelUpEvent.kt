/*
 * Builds the JSON record, code "lu", for reaching a level: current balances plus what was spent,
 * earned and bought, with the session and locations.
 */
package analytics.events

import event.JsonAccumulator
import event.PaymentBaseEvent
import event.ResourceBalance
import org.json.JSONArray
import org.json.JSONObject

internal class LevelUpEvent(
    val level: Int,
    val sessionId: Long,
    val balances: ResourceBalance,
    var spentResources: ResourceBalance?,
    var earnedResources: ResourceBalance?,
    var boughtResources: ResourceBalance?,
    val locations: List<String>?
) : PaymentBaseEvent {
    override val code = "lu"
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            JsonAccumulator.accumulateBalance("balances", balances, this)
            JsonAccumulator.accumulateBalance("spent", spentResources, this)
            JsonAccumulator.accumulateBalance("earned", earnedResources, this)
            JsonAccumulator.accumulateBalance("bought", boughtResources, this)
            // A null list leaves the locations key out.
            accumulate("locations", locations?.let { JSONArray(it) })
        }.toString()
}
