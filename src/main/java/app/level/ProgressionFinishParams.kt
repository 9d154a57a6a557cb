/*
 * A finished progression's outcome, with optional duration, difficulty and source.
 */
package app.level

data class ProgressionFinishParams(
    val success: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?
)
