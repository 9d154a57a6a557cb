package analytics.session

import com.devtodev.analytics.internal.domain.User

/**
 * Orders users by their stored session, oldest first.
 */
internal class UserComparator : Comparator<User> {
    /**
     * compareValues puts a null sessionId first; ids are start times in ms.
     */
    override fun compare(first: User, second: User) = compareValues(first.sessionId, second.sessionId)
}
