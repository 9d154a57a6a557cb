package app.level

/**
 * A started progression; startTime is the moment it was started, in ms.
 */
class LocationState(
    val name: String,
    val source: String?,
    val difficulty: Int?
) {
    /**
     * Wall-clock ms when built, e.g. finishing 90_000 ms later gives 90 s.
     */
    val startTime = System.currentTimeMillis()
}
