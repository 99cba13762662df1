/*
 * Wraps a SharedPreferences so that reads come from an in-memory copy and writes reach storage on
 * a coroutine. The copy is filled once from the wrapped preferences when the wrapper is built, and
 * every get, contains and getAll call answers from it. An Editor changes the copy at once and
 * records the same change on the platform editor, whose commit then runs in the given scope.
 * Change listeners stay on the wrapped preferences, so they hear of a change only when that
 * background commit writes it.
 */
package com.dorderio.core.base

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Wrapper for SharedPreferences that serves reads from an in-memory copy and commits writes asynchronously.
 */
class DorderioSharedPreferences(
    private val internalPrefs: SharedPreferences,
    private val scope: CoroutineScope
) : SharedPreferences {

    /**
     * Taken only once, so values written to the wrapped preferences other than through this
     * wrapper afterwards are not seen here.
     */
    @Suppress("UNCHECKED_CAST")
    private val backingMap = ConcurrentHashMap<String, Any>().apply {
        putAll(internalPrefs.all as Map<String, Any>)
    }

    class Editor(
        private val internalEditor: SharedPreferences.Editor,
        private val backingMap: ConcurrentHashMap<String, Any>,
        private val scope: CoroutineScope
    ) : SharedPreferences.Editor {

        /**
         * Holds each value put through this editor since edit() and drops keys removed through it,
         * so that clear() can keep them; apply() does not empty it.
         */
        private val pendingPuts = HashMap<String, Any>()

        /**
         * Unlike the platform editor, clear() empties the in-memory copy right away, keeping only
         * values put through this editor, instead of waiting for apply.
         */
        override fun clear(): SharedPreferences.Editor = apply {
            // Clear then refill: after putInt("a", 1) then clear(), the copy holds just a=1, as
            // storage will, because the platform editor applies its clear before its puts whatever
            // the call order.
            backingMap.clear()
            backingMap.putAll(pendingPuts)
            internalEditor.clear()
        }

        override fun apply() {
            // Readers already see the new values from the copy; the commit only follows in the
            // background and runs only while the scope is active.
            scope.launch {
                internalEditor.commit()
            }
        }

        /**
         * Reports true without waiting, so a failed background commit is not reported to the
         * caller.
         */
        override fun commit(): Boolean {
            apply()
            return true
        }

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = apply {
            if (key != null) {
                backingMap[key] = value
                pendingPuts[key] = value
                internalEditor.putBoolean(key, value)
            }
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = apply {
            if (key != null) {
                backingMap[key] = value
                pendingPuts[key] = value
                internalEditor.putFloat(key, value)
            }
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor = apply {
            if (key != null) {
                backingMap[key] = value
                pendingPuts[key] = value
                internalEditor.putInt(key, value)
            }
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor = apply {
            if (key != null) {
                backingMap[key] = value
                pendingPuts[key] = value
                internalEditor.putLong(key, value)
            }
        }

        override fun putString(key: String?, value: String?): SharedPreferences.Editor = apply {
            if (key != null) {
                // A null value removes the key, as putString(key, null) does on the platform
                // editor.
                if (value != null) backingMap[key] = value else backingMap.remove(key)
                if (value != null) pendingPuts[key] = value else pendingPuts.remove(key)
                internalEditor.putString(key, value)
            }
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor =
            apply {
                if (key != null) {
                    if (values != null) backingMap[key] = values else backingMap.remove(key)
                    if (values != null) pendingPuts[key] = values else pendingPuts.remove(key)
                    internalEditor.putStringSet(key, values)
                }
            }

        override fun remove(key: String?): SharedPreferences.Editor = apply {
            if (key != null) {
                backingMap.remove(key)
                pendingPuts.remove(key)
                internalEditor.remove(key)
            }
        }
    }

    /**
     * A null key is never present.
     */
    override fun contains(key: String?): Boolean {
        return if (key != null) backingMap.containsKey(key) else false
    }

    override fun edit(): SharedPreferences.Editor {
        return Editor(
            internalEditor = internalPrefs.edit(),
            backingMap = backingMap,
            scope = scope
        )
    }

    /**
     * Returns the live map itself, not a snapshot.
     */
    override fun getAll(): MutableMap<String, *> {
        return backingMap
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        // A value stored under another type gives defValue, e.g. getBoolean on a key holding an
        // Int.
        return (key?.let { backingMap[it] } as? Boolean) ?: defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return (key?.let { backingMap[it] } as? Float) ?: defValue
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return (key?.let { backingMap[it] } as? Int) ?: defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return (key?.let { backingMap[it] } as? Long) ?: defValue
    }

    override fun getString(key: String?, defValue: String?): String? {
        return (backingMap[key] as? String?) ?: defValue
    }

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return (backingMap[key] as? MutableSet<String>) ?: defValues
    }

    /**
     * Registered on the wrapped preferences, so the callback comes when the background commit
     * lands, after the copy has already changed.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        internalPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        internalPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
