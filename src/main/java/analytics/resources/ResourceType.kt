package analytics.resources

/**
 * Earned and Bought share the values of DTDAccrualType.
 */
enum class ResourceType(val value: Int) {
    Earned(0),
    Bought(1),
    /**
     * Spent (2) has no DTDAccrualType counterpart.
     */
    Spent(2)
}
