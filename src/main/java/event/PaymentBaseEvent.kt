package event

/**
 * An analytics event: its short code and the JSON that is queued and sent for it.
 */
interface PaymentBaseEvent {
    /**
     * A short code, such as ss or pe, by which sent events are told apart.
     */
    val code: String
    fun getJson(): String
}
