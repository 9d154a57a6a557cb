/*
 * Describes a push-notification button event as a payment event carrying a code, a timestamp, a
 * push id, an optional button label and an optional inProgress string. getJson serialises it to
 * JSON and toString to indented text. All five fields, timestamp included, take part in equals and
 * hashCode.
 */
package app.push

import event.PaymentBaseEvent
import org.json.JSONArray
import org.json.JSONObject

internal class ButtonPushEvent(
    override val code: String,
    val timestamp: Long,
    val pushId: Int,
    val button: String?,
    val inProgress: String?
) : PaymentBaseEvent {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ButtonPushEvent) return false
        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (pushId != other.pushId) return false
        if (button != other.button) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun getJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("pushId", pushId)
            // A null button leaves the "button" key out of the JSON.
            button?.let {
                accumulate("button", it)
            }
            // Each character of inProgress becomes its own JSON array element, so "ab" yields a
            // two-element array, while a null or empty string leaves the key out.
            inProgress?.let {
                if (it.isNotEmpty()) {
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
        result = 31 * result + (button?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = with(StringBuffer()){
        append("\n\t code: $code")
            .append('\n')
            .append("\t timestamp: $timestamp")
            .append('\n')
            .append("\t pushId: $pushId")
            .append('\n')

        button?.let {
            append("\t button: $button")
            append('\n')
        }
        // Text output prints inProgress as the raw string, not split into characters as in the
        // JSON.
        inProgress?.let {
            if (it.isNotEmpty()) {
                append("\t inProgress: $inProgress")
                append('\n')
            }
        }
        toString()
    }
}
