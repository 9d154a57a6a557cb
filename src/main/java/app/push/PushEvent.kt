/*
 * A public payment event holding a code, a timestamp, a push id and an optional inProgress string,
 * with every field part of equals and hashCode. getJson and toString build fresh output from those
 * fields on each call.
 */
package app.push

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

class PushEvent(
    override val code: String,
    val timestamp: Long,
    val pushId: Int,
    val inProgress: String?
) : PaymentBaseEvent {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushEvent) return false
        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (pushId != other.pushId) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun getJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("pushId", pushId)
            // The string is split character by character into a JSONArray, so "xyz" becomes three
            // elements, and a null or empty string writes no inProgress key at all.
            inProgress?.let {
                if(it.isNotEmpty()){
                    val list = JSONArray()
                    for (i in inProgress.indices) {
                        list.put(inProgress[i])
                    }
                    accumulate("inProgress", list)
                }
            }
        }.toString()
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + pushId
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    /**
     * Each append returns the same buffer, so the chain and the later plain calls all write to one
     * StringBuffer, whose text the final toString returns.
     */
    override fun toString(): String = with(StringBuffer()){
        append("\n\t code: $code")
            .append('\n')
            .append("\t timestamp: $timestamp")
            .append('\n')
            .append("\t pushId: $pushId")
            .append('\n')

        inProgress?.let {
            if (it.isNotEmpty()) {
                append("\t inProgress: $inProgress")
                append('\n')
            }
        }
        toString()
    }
}
