/*
 * Carries a push token and whether it is allowed, as a payment event whose JSON holds the
 * timestamp, the token and the isAllowed flag.
 */
package app.push

import event.PaymentBaseEvent
import org.json.JSONObject

internal class TokenEvent(
    override val code: String,
    val timestamp: Long,
    val token: String,
    val isAllowed: Boolean
) : PaymentBaseEvent {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TokenEvent) return false
        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (token != other.token) return false
        if (isAllowed != other.isAllowed) return false
        return true
    }

    override fun getJson(): String {
        return JSONObject().apply {
            // The JSON code is the fixed "pt", not the code property, while equals, hashCode and
            // toString use the property. Two events that differ only in code therefore give the
            // same JSON but compare unequal.
            accumulate("code", "pt")
            accumulate("timestamp", timestamp)
            accumulate("token", token)
            accumulate("isAllowed", isAllowed)
        }.toString()
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + token.hashCode()
        // The flag adds 1 for true and 0 for false.
        result = 31 * result + (if (isAllowed) 1 else 0)
        return result
    }

    override fun toString(): String = with(StringBuffer()) {
        append("\n\t code: $code")
            .append('\n')
            .append("\t timestamp: $timestamp")
            .append('\n')
            .append("\t token: $token")
            .append('\n')
            .append("\t isAllowed: $isAllowed")
            .append('\n')
        // Inside with, this call returns the buffer's text.
        toString()
    }
}
