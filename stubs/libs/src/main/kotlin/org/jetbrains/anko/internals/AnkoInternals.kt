// Stands in for Anko's intent internals (org.jetbrains.anko.internals.AnkoInternals): an Intent for a
// component class carrying the given extras, and starting an activity with it.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) putExtras(intent, params)
        return intent
    }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    @JvmStatic
    fun internalStartActivityForResult(
        act: Activity,
        activity: Class<out Activity>,
        requestCode: Int,
        params: Array<out Pair<String, Any?>>
    ) {
        act.startActivityForResult(createIntent(act, activity, params), requestCode)
    }

    /** The same, with the pairs given one by one. */
    @JvmStatic
    @JvmName("createIntentWithPairs")
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        createIntent(ctx, clazz, params)

    /** The same, with the pairs given one by one. */
    @JvmStatic
    @JvmName("internalStartActivityWithPairs")
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, vararg params: Pair<String, Any?>) =
        internalStartActivity(ctx, activity, params)

    /** The same, with the pairs given one by one. */
    @JvmStatic
    @JvmName("internalStartActivityForResultWithPairs")
    fun internalStartActivityForResult(
        act: Activity,
        activity: Class<out Activity>,
        requestCode: Int,
        vararg params: Pair<String, Any?>
    ) = internalStartActivityForResult(act, activity, requestCode, params)

    /** Puts each pair as an extra of the matching type; a null value is put as a null String extra. */
    private fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>) {
        for ((key, value) in params) {
            // Anko throws AnkoException for a value of an unsupported type, and for an array whose
            // elements are not CharSequence, String or Parcelable. This stub throws
            // IllegalArgumentException in the first case and puts such an array as a Serializable
            // extra in the second.
            when (value) {
                null -> intent.putExtra(key, null as String?)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Array<*> -> when {
                    value.isArrayOf<String>() -> @Suppress("UNCHECKED_CAST") intent.putExtra(key, value as Array<String>)
                    value.isArrayOf<CharSequence>() -> @Suppress("UNCHECKED_CAST") intent.putExtra(key, value as Array<CharSequence>)
                    value.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") intent.putExtra(key, value as Array<Parcelable>)
                    else -> intent.putExtra(key, value as Serializable)
                }
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has an unsupported type ${value.javaClass.name}")
            }
        }
    }
}
