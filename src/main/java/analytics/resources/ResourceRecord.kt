package analytics.resources

/**
 * A resource earned, bought or spent on the current level; -1 is an id not yet given.
 */
class ResourceRecord(
    val id: Long,
    val userId: Long,
    val type: ResourceType,
    val name: String,
    val amount: Long
)
