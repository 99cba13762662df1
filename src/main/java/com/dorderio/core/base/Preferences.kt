package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/*
 * Preferences: one SharedPreferences file for the app (userId null) and one per user id, each read
 * through a DorderioSharedPreferences (in-memory reads, writes committed in the background).
 * Values that aren't primitives are stored as JSON through the shared Gson instance.
 */

/** The scope the background commits of every preferences file run on. */
private val prefsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

private val openPrefs = ConcurrentHashMap<String, SharedPreferences>()

/** Name of the file that holds the preferences of [userId], or the app's own for null. */
fun prefsFileName(userId: String?): String =
    if (userId == null) "${packageName}_preferences" else "user_prefs_$userId"

/** The preferences file of that name, opened once and kept. */
fun openPrefsFile(context: Context, name: String): SharedPreferences =
    openPrefs.getOrPut(name) {
        DorderioSharedPreferences(context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE), prefsScope)
    }

/** The app's preferences for a null [userId], else the preferences of that user. */
fun getPrefs(userId: String?): SharedPreferences = openPrefsFile(appContext(), prefsFileName(userId))

fun prefs(userId: String?): SharedPreferences = getPrefs(userId)

fun defaultPrefs(userId: String?): SharedPreferences = getPrefs(userId)

fun preferences(userId: String?): SharedPreferences = getPrefs(userId)

fun sharedPrefs(userId: String?): SharedPreferences = getPrefs(userId)

fun getPreferences(userId: String?): SharedPreferences = getPrefs(userId)

fun sharedPreferences(userId: String?): SharedPreferences = getPrefs(userId)

fun appPreferences(userId: String?): SharedPreferences = getPrefs(userId)

fun defaultPreferences(userId: String?): SharedPreferences = getPrefs(userId)

fun forUser(userId: String?): SharedPreferences = getPrefs(userId)

/** A new editor of the app's preferences; the caller applies it. */
fun prefsEditor(): SharedPreferences.Editor = getPrefs(null).edit()

val prefsEditor: SharedPreferences.Editor get() = prefsEditor()

fun defaultPrefsEditor(): SharedPreferences.Editor = prefsEditor()

fun editDefaultPrefs(): SharedPreferences.Editor = prefsEditor()

fun editPrefs(): SharedPreferences.Editor = prefsEditor()

// JSON ================================

val GSON get() = gson

/**
 * The JSON stored under [key] read as [type]; a missing or empty value gives an empty collection
 * or map for those types, else null.
 */
@PublishedApi
internal fun <T> SharedPreferences.readJsonValue(key: String, type: Type): T? {
    val json = getString(key, null)?.takeIf { it.isNotEmpty() }
        ?: return emptyJsonValue(type)
    return gson.fromJson<T>(json, type)
}

private fun <T> emptyJsonValue(type: Type): T? {
    val rawType = TypeToken.get(type).rawType
    return when {
        Collection::class.java.isAssignableFrom(rawType) || rawType.isArray -> gson.fromJson<T>("[]", type)
        Map::class.java.isAssignableFrom(rawType) -> gson.fromJson<T>("{}", type)
        else -> null
    }
}

/** [value] as JSON, written with [typeToken]'s type when one is given. */
private fun toJsonValue(value: Any?, typeToken: TypeToken<*>?): String =
    if (typeToken != null) gson.toJson(value, typeToken.type) else gson.toJson(value)

/** Puts [value] under its own type; null removes the key, and other objects are stored as JSON. */
fun SharedPreferences.Editor.putAny(key: String, value: Any?, typeToken: TypeToken<*>? = null): SharedPreferences.Editor = apply {
    when {
        value == null -> remove(key)
        typeToken != null -> putString(key, toJsonValue(value, typeToken))
        value is Boolean -> putBoolean(key, value)
        value is Int -> putInt(key, value)
        value is Long -> putLong(key, value)
        value is Float -> putFloat(key, value)
        value is Double -> putDouble(key, value)
        value is String -> putString(key, value)
        value is Set<*> && value.all { it is String } -> {
            @Suppress("UNCHECKED_CAST")
            putStringSet(key, (value as Set<String>).toMutableSet())
        }
        else -> putString(key, toJsonValue(value, null))
    }
}

/** Writes through a new editor and applies it. */
inline fun SharedPreferences.write(action: SharedPreferences.Editor.() -> Unit) {
    edit().apply(action).apply()
}

// READS ==============================

fun SharedPreferences.getString(key: String): String = getString(key, null) ?: ""

fun SharedPreferences.getBoolean(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.getLong(key: String): Long = getLong(key, 0L)

fun SharedPreferences.getInt(key: String): Int = getInt(key, 0)

fun SharedPreferences.getStringSet(key: String): Set<String> = getStringSet(key, null) ?: emptySet()

/** A double stored by [putDouble] (its bits in a long), or [defaultValue]. */
fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double =
    if (contains(key)) Double.fromBits(getLong(key, defaultValue.toRawBits())) else defaultValue

/** `true` if this (possibly absent) preferences file holds [key]. */
fun SharedPreferences?.contains(key: String): Boolean = this?.contains(key) == true

/** Reads the key named by the string resource [keyRes]. */
fun SharedPreferences.readString(@StringRes keyRes: Int, defaultValue: String): String =
    getString(getTextResource(keyRes), null) ?: defaultValue

@JvmName("readStringExt")
fun SharedPreferences.readString(key: String, defaultValue: String = ""): String = getString(key, null) ?: defaultValue

fun readString(prefs: SharedPreferences, key: String, defaultValue: String = ""): String = prefs.readString(key, defaultValue)

fun SharedPreferences.stringValue(key: String): String = getString(key)

fun SharedPreferences.getStringValue(key: String): String = getString(key)

fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key)

fun SharedPreferences.loadString(key: String): String = getString(key)

fun getStringPref(prefs: SharedPreferences, key: String): String = prefs.getString(key)

fun getPrefString(prefs: SharedPreferences, key: String): String = prefs.getString(key)

@JvmName("readBooleanExt")
fun SharedPreferences.readBoolean(key: String): Boolean = getBoolean(key, false)

fun readBoolean(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, false)

fun SharedPreferences.getFlag(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.flag(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.getBool(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.getBooleanOrFalse(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.prefsGetBoolean(key: String): Boolean = getBoolean(key, false)

fun getBooleanPref(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, false)

fun SharedPreferences.readLong(key: String): Long = getLong(key, 0L)

fun SharedPreferences.getLongValue(key: String): Long = getLong(key, 0L)

fun SharedPreferences.longValue(key: String): Long = getLong(key, 0L)

fun SharedPreferences.loadLong(key: String): Long = getLong(key, 0L)

fun SharedPreferences.getLongOrZero(key: String): Long = getLong(key, 0L)

fun getLongPref(prefs: SharedPreferences, key: String): Long = prefs.getLong(key, 0L)

fun SharedPreferences.readInt(key: String): Int = getInt(key, 0)

fun SharedPreferences.stringSet(key: String): Set<String> = getStringSet(key)

@JvmName("readStringSetExt")
fun SharedPreferences.readStringSet(key: String): Set<String> = getStringSet(key)

fun readStringSet(prefs: SharedPreferences, key: String): Set<String> = prefs.readStringSet(key)

fun SharedPreferences.getStringSetValue(key: String): Set<String> = getStringSet(key)

fun SharedPreferences.getStringHashSet(key: String): Set<String> = getStringSet(key)

fun SharedPreferences.stringSetOrEmpty(key: String): Set<String> = getStringSet(key)

fun SharedPreferences.loadStringSet(key: String): Set<String> = getStringSet(key)

fun SharedPreferences.getStrings(key: String): Set<String> = getStringSet(key)

fun getStringSetPref(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key)

fun <T> SharedPreferences.getObject(key: String, typeToken: TypeToken<T>): T {
    @Suppress("UNCHECKED_CAST")
    return readJsonValue<T>(key, typeToken.type) as T
}

fun <T> SharedPreferences.loadObject(key: String, typeToken: TypeToken<T>): T = getObject(key, typeToken)

fun <T> SharedPreferences.get(key: String, typeToken: TypeToken<T>): T = getObject(key, typeToken)

/** prefs[key]: the stored string, or "" when there is none. */
operator fun SharedPreferences.get(key: String): String = getString(key)

fun <T> SharedPreferences.readJson(key: String, typeToken: TypeToken<T>): T = getObject(key, typeToken)

fun <T> SharedPreferences.getJson(key: String, typeToken: TypeToken<T>): T = getObject(key, typeToken)

inline fun <reified T> SharedPreferences.getJson(key: String): T {
    @Suppress("UNCHECKED_CAST")
    return readJsonValue<T>(key, object : TypeToken<T>() {}.type) as T
}

/** The JSON stored under [key], or null when there is none. */
inline fun <reified T> SharedPreferences.optJson(key: String): T? = readJsonValue<T>(key, object : TypeToken<T>() {}.type)

/** A list stored as JSON; empty when there is none. */
fun <T> SharedPreferences.getList(key: String, typeToken: TypeToken<out List<T>>): MutableList<T> =
    readJsonValue<List<T>>(key, typeToken.type)?.toMutableList() ?: mutableListOf()

fun <T> SharedPreferences.readList(key: String, typeToken: TypeToken<out List<T>>): MutableList<T> = getList(key, typeToken)

fun <T> SharedPreferences.getListJson(key: String, typeToken: TypeToken<out List<T>>): MutableList<T> = getList(key, typeToken)

fun <T> getListPref(prefs: SharedPreferences, key: String, typeToken: TypeToken<out List<T>>): MutableList<T> = prefs.getList(key, typeToken)

/** A list of strings stored as JSON by [prefsWriteList]; empty when there is none. */
fun SharedPreferences.prefsGetList(key: String): List<String> = getList(key, object : TypeToken<List<String>>() {})

// WRITES (applied at once) ==========

fun SharedPreferences.putBoolean(key: String, value: Boolean) = write { putBoolean(key, value) }

fun SharedPreferences.putString(key: String, value: String?) = write { putString(key, value) }

fun SharedPreferences.putLong(key: String, value: Long) = write { putLong(key, value) }

fun SharedPreferences.putInt(key: String, value: Int) = write { putInt(key, value) }

fun SharedPreferences.putStringSet(key: String, value: Set<String>?) = write { putStringSet(key, value?.toMutableSet()) }

fun SharedPreferences.putDouble(key: String, value: Double) = write { putDouble(key, value) }

/** Puts [value] under its own type (JSON for objects, with [typeToken] when given); null removes the key. */
fun SharedPreferences.put(key: String, value: Any?, typeToken: TypeToken<*>? = null) = write { putAny(key, value, typeToken) }

fun SharedPreferences.set(key: String, value: Any?, typeToken: TypeToken<*>? = null) = put(key, value, typeToken)

/** `prefs[key] = value`: puts [value] under its own type; null removes the key. */
operator fun SharedPreferences.set(key: String, value: Any?) = put(key, value)

fun SharedPreferences.putValue(key: String, value: Any?) = put(key, value)

fun SharedPreferences.remove(key: String) = write { remove(key) }

fun SharedPreferences.removeKey(key: String) = remove(key)

fun SharedPreferences.delete(key: String) = remove(key)

fun removePref(prefs: SharedPreferences, key: String) = prefs.remove(key)

@JvmName("removePrefExt")
fun SharedPreferences.removePref(key: String) = remove(key)

@JvmName("putPrefExt")
fun SharedPreferences.putPref(key: String, value: Any?) = put(key, value)

fun SharedPreferences.setFlag(key: String, value: Boolean = true) = putBoolean(key, value)

fun SharedPreferences.setBoolean(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.storeBoolean(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.saveBoolean(key: String, value: Boolean) = putBoolean(key, value)

fun SharedPreferences.putBooleanAndApply(key: String, value: Boolean) = putBoolean(key, value)

fun putBooleanPref(prefs: SharedPreferences, key: String, value: Boolean) = prefs.putBoolean(key, value)

fun setBooleanPref(prefs: SharedPreferences, key: String, value: Boolean) = prefs.putBoolean(key, value)

fun SharedPreferences.setString(key: String, value: String?) = putString(key, value)

fun SharedPreferences.storeString(key: String, value: String?) = putString(key, value)

fun SharedPreferences.saveString(key: String, value: String?) = putString(key, value)

fun SharedPreferences.putStringValue(key: String, value: String?) = putString(key, value)

fun SharedPreferences.prefsWriteString(key: String, value: String?) = putString(key, value)

@JvmName("writeStringExt")
fun SharedPreferences.writeString(key: String, value: String?) = putString(key, value)

/** Writes the key named by the string resource [keyRes]. */
fun SharedPreferences.writeString(@StringRes keyRes: Int, value: String?) = putString(getTextResource(keyRes), value)

fun writeString(prefs: SharedPreferences, key: String, value: String?) = prefs.putString(key, value)

fun putStringPref(prefs: SharedPreferences, key: String, value: String?) = prefs.putString(key, value)

fun SharedPreferences.setLong(key: String, value: Long) = putLong(key, value)

fun SharedPreferences.saveLong(key: String, value: Long) = putLong(key, value)

fun SharedPreferences.writeLong(key: String, value: Long) = putLong(key, value)

/** Stores the current time in milliseconds under [key]. */
fun SharedPreferences.storeTime(key: String) = putLong(key, System.currentTimeMillis())

fun putLongPref(prefs: SharedPreferences, key: String, value: Long) = prefs.putLong(key, value)

fun setIntPref(prefs: SharedPreferences, key: String, value: Int) = prefs.putInt(key, value)

fun SharedPreferences.putStrings(key: String, value: Set<String>?) = putStringSet(key, value)

fun SharedPreferences.storeStringSet(key: String, value: Set<String>?) = putStringSet(key, value)

fun SharedPreferences.saveStringSet(key: String, value: Set<String>?) = putStringSet(key, value)

fun writeStringSet(prefs: SharedPreferences, key: String, value: Set<String>?) = prefs.putStringSet(key, value)

fun putPref(prefs: SharedPreferences, key: String, value: Any?) = prefs.put(key, value)

fun putPreference(prefs: SharedPreferences, key: String, value: Any?) = prefs.put(key, value)

fun setPreference(prefs: SharedPreferences, key: String, value: Any?) = prefs.put(key, value)

fun SharedPreferences.putObject(key: String, value: Any?, typeToken: TypeToken<*>?) = write { putJson(key, value, typeToken) }

fun SharedPreferences.storeObject(key: String, value: Any?, typeToken: TypeToken<*>?) = putObject(key, value, typeToken)

fun SharedPreferences.putJson(key: String, value: Any?, typeToken: TypeToken<*>? = null) = putObject(key, value, typeToken)

fun SharedPreferences.setJson(key: String, value: Any?, typeToken: TypeToken<*>? = null) = putObject(key, value, typeToken)

fun SharedPreferences.writeJson(key: String, value: Any?, typeToken: TypeToken<*>?) = putObject(key, value, typeToken)

fun SharedPreferences.putListAndApply(key: String, value: List<*>, typeToken: TypeToken<*>?) = putObject(key, value, typeToken)

/** Stores a list of strings as JSON (read back by [prefsGetList]). */
fun SharedPreferences.prefsWriteList(key: String, value: Collection<String>) = putObject(key, value.toList(), null)

// EDITORS ============================

@JvmName("editorExt")
fun SharedPreferences.editor(): SharedPreferences.Editor = edit()

val SharedPreferences.editor: SharedPreferences.Editor get() = edit()

fun editor(prefs: SharedPreferences): SharedPreferences.Editor = prefs.edit()

fun SharedPreferences.beginEdit(): SharedPreferences.Editor = edit()

fun SharedPreferences.newEditor(): SharedPreferences.Editor = edit()

/** Runs [action] on a new editor and applies it. */
fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) = write(action)

/** Stores a double as the bits of a long (read back by [getDouble]). */
fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor = putLong(key, value.toRawBits())

fun SharedPreferences.Editor.put(key: String, value: Any?, typeToken: TypeToken<*>? = null): SharedPreferences.Editor =
    putAny(key, value, typeToken)

/** Puts [value] as JSON; null removes the key. */
fun SharedPreferences.Editor.putJson(key: String, value: Any?, typeToken: TypeToken<*>? = null): SharedPreferences.Editor =
    if (value == null) remove(key) else putString(key, toJsonValue(value, typeToken))

fun SharedPreferences.Editor.putObject(key: String, value: Any?, typeToken: TypeToken<*>?): SharedPreferences.Editor =
    putJson(key, value, typeToken)

fun SharedPreferences.Editor.putList(key: String, value: List<*>, typeToken: TypeToken<*>?): SharedPreferences.Editor =
    putJson(key, value, typeToken)

fun SharedPreferences.Editor.putListJson(key: String, value: List<*>, typeToken: TypeToken<*>?): SharedPreferences.Editor =
    putJson(key, value, typeToken)

/** Puts [value] as JSON, or removes the key for a null or empty collection. */
fun SharedPreferences.Editor.putOrRemoveObject(key: String, value: Any?, typeToken: TypeToken<*>?): SharedPreferences.Editor =
    if (value == null || value is Collection<*> && value.isEmpty()) remove(key) else putJson(key, value, typeToken)

// APP VERSION ========================

/** The app version code last stored by [updateVersionCode], 0 if none. */
val SharedPreferences.versionCode: Long
    get() = getLong(getTextResource(com.dorderio.core.R.string.key_version_code), 0L)

/** Stores the running app's version code (read back by [versionCode]). */
fun SharedPreferences.updateVersionCode() = putLong(getTextResource(com.dorderio.core.R.string.key_version_code), appVersionCode)

fun SharedPreferences.booleanValue(key: String): Boolean = getBoolean(key, false)

fun writeBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.putBoolean(key, value)

fun SharedPreferences.putStringSetValue(key: String, value: Set<String>?) = putStringSet(key, value)

fun SharedPreferences.stringPref(key: String): String = getString(key)

/** Whether a value is stored under [key]. */
fun SharedPreferences.isSet(key: String): Boolean = contains(key)

fun SharedPreferences.getPrefInt(key: String): Int = getInt(key)

fun SharedPreferences.putPrefString(key: String, value: String?) = putString(key, value)
