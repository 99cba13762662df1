/*
 * Gives each user id (or the app, for a null id) its SharedPreferences and repeats the package's
 * SharedPreferences extensions as calls on the Prefs companion. Every lookup goes through the
 * package-level getPrefs, which opens each file once and returns the cached instance afterwards. A
 * Prefs object and a companion call for the same user id therefore share one object. Helpers that
 * take the preferences apply their own editor at once; those that take an editor leave applying it
 * to the caller.
 */
package com.dorderio.core.base

import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.google.gson.reflect.TypeToken

/**
 * The preferences of one user (the app's own for a null user id), and, in the companion, the same
 * reads and writes as the SharedPreferences extensions in Prefs.kt in the form `Prefs.op(prefs, ...)`.
 */
class Prefs(userId: String?) {
    /**
     * Resolved once at construction; because files are cached by name, two Prefs for the same user
     * id hold the same instance.
     */
    val preferences: SharedPreferences = getPrefs(userId)

    companion object {
        // The package is spelled out because an unqualified getPrefs here would resolve to this
        // companion function itself and recurse without end.
        fun getPrefs(userId: String?): SharedPreferences = com.dorderio.core.base.getPrefs(userId)

        fun prefs(userId: String?): SharedPreferences = getPrefs(userId)

        fun defaultPrefs(userId: String?): SharedPreferences = getPrefs(userId)

        fun preferences(userId: String?): SharedPreferences = getPrefs(userId)

        fun getPreferences(userId: String?): SharedPreferences = getPrefs(userId)

        fun with(userId: String?): SharedPreferences = getPrefs(userId)

        fun deviceSpecific(userId: String?): SharedPreferences = getPrefs(userId)

        /** A new editor of the app's preferences. */
        fun edit(): SharedPreferences.Editor = getPrefs(null).edit()

        // Nothing is written until the caller calls apply or commit on the returned editor.
        fun edit(prefs: SharedPreferences): SharedPreferences.Editor = prefs.edit()

        fun contains(prefs: SharedPreferences, key: String): Boolean = prefs.contains(key)

        // Missing keys read as "", false, 0 and 0L in this and the next getters; no caller default
        // is taken.
        fun getString(prefs: SharedPreferences, key: String): String = prefs.getString(key)

        fun getBoolean(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, false)

        fun byBoolean(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, false)

        fun getInt(prefs: SharedPreferences, key: String): Int = prefs.getInt(key, 0)

        fun getLong(prefs: SharedPreferences, key: String): Long = prefs.getLong(key, 0L)

        // Meant for values written by putDouble, which stores the double's raw bits as a long; an
        // absent key returns defaultValue.
        fun getDouble(prefs: SharedPreferences, key: String, defaultValue: Double): Double = prefs.getDouble(key, defaultValue)

        fun getStringSet(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key)

        /** The JSON stored under [key] read as [typeToken]'s type; null when there is none. */
        fun <T> get(prefs: SharedPreferences, key: String, typeToken: TypeToken<T>): T? = prefs.readJsonValue<T>(key, typeToken.type)

        // The anonymous TypeToken subclass keeps T's generic arguments, so get<List<String>>(key,
        // prefs) parses a real list of strings; the key comes before prefs here, the reverse of
        // the overload above.
        inline fun <reified T> get(key: String, prefs: SharedPreferences): T? =
            prefs.readJsonValue<T>(key, object : TypeToken<T>() {}.type)

        fun <T> getValue(prefs: SharedPreferences, key: String, typeToken: TypeToken<T>): T? = get(prefs, key, typeToken)

        // Returns a new mutable list, so changing it leaves the stored JSON alone; a missing key
        // gives an empty list.
        inline fun <reified T> getList(prefs: SharedPreferences, key: String): MutableList<T> =
            prefs.readJsonValue<List<T>>(key, object : TypeToken<List<T>>() {}.type)?.toMutableList() ?: mutableListOf()

        // Each put below runs on its own editor and applies it at once, so several calls in a row
        // are separate edits.
        fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.putBoolean(key, value)

        fun setBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.putBoolean(key, value)

        fun putString(prefs: SharedPreferences, key: String, value: String?) = prefs.putString(key, value)

        fun setString(prefs: SharedPreferences, key: String, value: String?) = prefs.putString(key, value)

        /** Writes the key named by the string resource [keyRes]. */
        fun putStringForKeyRes(prefs: SharedPreferences, @StringRes keyRes: Int, value: String?) = prefs.writeString(keyRes, value)

        fun putLong(prefs: SharedPreferences, key: String, value: Long) = prefs.putLong(key, value)

        fun setLong(prefs: SharedPreferences, key: String, value: Long) = prefs.putLong(key, value)

        @JvmStatic
        fun putInt(prefs: SharedPreferences, key: String, value: Int) = prefs.putInt(key, value)

        fun putStringSet(prefs: SharedPreferences, key: String, value: Set<String>?) = prefs.putStringSet(key, value)

        // Null removes the key, and a typeToken forces JSON even for a number. Otherwise Boolean,
        // Int, Long, Float, Double (as long bits) and String are stored natively, a set of strings
        // becomes a string set, and anything else becomes JSON. For example, put(prefs, "n", 5)
        // stores an Int, while passing a TypeToken stores the string "5".
        fun put(prefs: SharedPreferences, key: String, value: Any?, typeToken: TypeToken<*>? = null) = prefs.put(key, value, typeToken)

        /** Puts [value] through [editor]; the caller applies it. */
        fun put(key: String, value: Any?, editor: SharedPreferences.Editor): SharedPreferences.Editor = editor.putAny(key, value)

        fun set(prefs: SharedPreferences, key: String, value: Any?, typeToken: TypeToken<*>? = null) = prefs.put(key, value, typeToken)

        fun setValue(prefs: SharedPreferences, key: String, value: Any?, typeToken: TypeToken<*>?) = prefs.put(key, value, typeToken)

        // Always stores JSON whatever the value's type; a null value removes the key.
        fun putObject(prefs: SharedPreferences, key: String, value: Any?, typeToken: TypeToken<*>?) = prefs.putObject(key, value, typeToken)

        fun putJson(prefs: SharedPreferences, key: String, value: Any?, typeToken: TypeToken<*>?) = prefs.putObject(key, value, typeToken)

        /** Puts [value] as a JSON list through [editor]; the caller applies it. */
        inline fun <reified T> putList(editor: SharedPreferences.Editor, key: String, value: List<T>): SharedPreferences.Editor =
            editor.putJson(key, value, object : TypeToken<List<T>>() {})

        // Removes only this key; the file's other keys stay.
        fun remove(prefs: SharedPreferences, key: String) = prefs.remove(key)
    }
}

/** Puts [value] into these preferences under its own type (JSON for objects). */
fun Prefs.save(key: String, value: Any?) = preferences.put(key, value)
