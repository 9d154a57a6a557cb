package analytics.session

/**
 * Started and stopped as the app's activities resume and pause.
 */
internal interface SessionControl {
    /**
     * Analytics calls startActivity on every activity resume and stopActivity on every pause.
     */
    fun startActivity()
    fun stopActivity()
}
