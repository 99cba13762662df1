package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.core.R
import java.util.concurrent.ConcurrentHashMap

/**
 * The per-user preferences files: which user is current, and the "targets", the user ids that
 * have a preferences file, kept in the app's preferences under key_preference_targets.
 */
object UserPrefs {
    /** Preferences names registered to a user id, before [initialize]. */
    private val registered = ConcurrentHashMap<String, String>()

    private val userIds = LinkedHashSet<String>()

    /** The user whose preferences are current, null before [setCurrentUser]. */
    @Volatile
    var currentUserId: String? = null
        private set

    /** A user id given by [changeUserId] that [saveChangedUserId] makes current. */
    @Volatile
    private var changedUserId: String? = null

    /** The user ids that have a preferences file, in the order they were added. */
    val targets: Set<String>
        get() = synchronized(userIds) { LinkedHashSet(userIds) }

    /** Records that the preferences named [name] belong to [userId]; [initialize] adds that user to the targets. */
    fun registerUserPrefs(name: String, userId: String) {
        registered[name] = userId
    }

    /** Reads the stored targets and adds the users of the registered preferences. */
    fun initialize(context: Context) {
        ResourcesObserver.onResourcesUpdated(context)
        synchronized(userIds) {
            userIds.addAll(com.dorderio.core.base.getPrefs(null).getStringSet(targetsKey))
            userIds.addAll(registered.values)
        }
        saveTargets()
    }

    fun setCurrentUser(userId: String) {
        currentUserId = userId
        synchronized(userIds) { userIds.add(userId) }
    }

    /** Stores the targets after a change of user, so that the next start reads them. */
    fun reload(context: Context) {
        ResourcesObserver.onResourcesUpdated(context)
        saveTargets()
    }

    fun changeUserId(userId: String) {
        changedUserId = userId
    }

    /** Makes the user given to [changeUserId] current and stores the targets. */
    fun saveChangedUserId(context: Context) {
        changedUserId?.let { setCurrentUser(it) }
        changedUserId = null
        reload(context)
    }

    /**
     * The preferences of [userId] (a user's file, added to the targets), or, with [forUser] false,
     * the preferences file named [userId] as it is.
     */
    fun getPrefs(context: Context, userId: String, forUser: Boolean = true): SharedPreferences {
        if (!forUser)
            return openPrefsFile(context, userId)

        val isNew = synchronized(userIds) { userIds.add(userId) }
        if (isNew) saveTargets()
        return openPrefsFile(context, prefsFileName(userId))
    }

    private val targetsKey: String get() = getTextResource(R.string.key_preference_targets)

    private fun saveTargets() {
        com.dorderio.core.base.getPrefs(null).putStringSet(targetsKey, targets)
    }
}
