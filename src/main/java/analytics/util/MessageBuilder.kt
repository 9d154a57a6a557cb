/*
 * Chains appends onto text seeded by create; toString returns the text so far.
 */
package analytics.util

class MessageBuilder private constructor(private val builder: StringBuilder) {
    /**
     * A null value appends the text "null".
     */
    fun append(value: Any?): MessageBuilder = apply { builder.append(value) }

    override fun toString(): String = builder.toString()

    companion object {
        fun create(text: String) = MessageBuilder(StringBuilder(text))
    }
}
