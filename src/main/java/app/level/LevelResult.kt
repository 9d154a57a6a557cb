/*
 * Records the outcome of one level in a session as a payment event with code "pe". It turns the
 * level, its finish parameters and optional spent and earned resource balances into either a JSON
 * string or an indented text dump. The timestamp is taken once, when the object is built. getJson
 * and toString only read stored fields, so they may be called any number of times in any order.
 */
package app.level

import event.JsonAccumulator
import event.PaymentBaseEvent
import event.ResourceBalance
import org.json.JSONObject

internal class LevelResult(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val parameters: ProgressionFinishParams,

    val spent: ResourceBalance?,
    val earned: ResourceBalance?
) : PaymentBaseEvent {
    override val code = "pe"
    /**
     * Wall-clock milliseconds read at construction. equals and hashCode leave both this and code
     * out, so two results with the same session, level, name, parameters and balances compare
     * equal even when built at different times.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("name", name)
            // parameters
            JSONObject().apply {
                accumulate("success", parameters.success)
                accumulate("source", parameters.source)
                accumulate("difficulty", parameters.difficulty)
                // A null value leaves its key out, as accumulate drops nulls.
                parameters.duration?.run { accumulate("duration", parameters.duration) }
            }.let { accumulate("parameters", it) }
            // spent
            JsonAccumulator.accumulateBalance("spent", spent, this)
            // earned
            JsonAccumulator.accumulateBalance("earned", earned, this)
        }.toString()

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level
        result = 31 * result + name.hashCode()
        result = 31 * result + parameters.hashCode()
        // Only the amounts map of each balance is hashed, and 0 stands in for a null balance or a
        // null map.
        result = 31 * result + (spent?.amounts?.hashCode() ?: 0)
        result = 31 * result + (earned?.amounts?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelResult) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (name != other.name) return false
        if (parameters != other.parameters) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        return true
    }

    override fun toString(): String = with(StringBuffer()) {
        append("\n\t code: $code")
        append('\n')
        append("\t timestamp: $timestamp")
        append('\n')
        append("\t sessionId: $sessionId")
        append('\n')
        append("\t level: $level")
        append('\n')
        append("\t name: $name\n")
        // The spent block is written only when the map exists and holds at least one entry, so an
        // empty map prints no header at all.
        spent?.amounts?.let { spentVal ->
            if (spentVal.isNotEmpty()) {
                append("\t spent: \n")
                spentVal.forEach {
                    append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
                }
            }
        }
        earned?.amounts?.let { earnedVal ->
            if (earnedVal.isNotEmpty()) {
                append("\t earned: \n")
                earnedVal.forEach {
                    append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
                }
            }
        }
        // The parameters header and success are always printed, while duration, difficulty and
        // source each appear only when non-null.
        append("\t parameters:\n")
        append("\t\tsuccess: " + parameters.success + " \n")
        parameters.duration?.let {
            append("\t\tduration: " + it + " \n")
        }
        parameters.difficulty?.let {
            append("\t\tdifficulty: " + it + " \n")
        }
        parameters.source?.let {
            append("\t\tsource: " + it + " \n")
        }

        // Inside with, this call resolves to the StringBuffer, so it returns the built text rather
        // than calling LevelResult.toString again.
        toString()
    }
}
