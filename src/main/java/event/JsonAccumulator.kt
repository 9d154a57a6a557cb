package event

import org.json.JSONObject

object JsonAccumulator {
    /**
     * Writes the balance's amounts as a nested object under key; a null balance writes nothing.
     */
    fun accumulateBalance(key: String, balance: ResourceBalance?, json: JSONObject) {
        // accumulate turns a second value under the same key into an array rather than replacing
        // the first.
        balance?.let { json.accumulate(key, JSONObject(it.amounts)) }
    }
}
