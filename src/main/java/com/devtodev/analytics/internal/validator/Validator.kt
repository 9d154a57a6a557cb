package com.devtodev.analytics.internal.validator

internal object Validator {
    /** The event codes that the SDK config last received excludes. */
    @Volatile
    var excludedCodes: Set<String> = emptySet()

    /**
     * An exact, case-sensitive match against the whole set last assigned.
     */
    fun isExcluded(code: String, name: String?): Boolean = code in excludedCodes
}
