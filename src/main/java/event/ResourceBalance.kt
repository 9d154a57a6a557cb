package event

/**
 * Amounts per resource name. Equality follows the amounts.
 */
data class ResourceBalance(val amounts: Map<String, Long>)
