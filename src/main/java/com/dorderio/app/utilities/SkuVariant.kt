package com.dorderio.app.utilities

import android.app.Activity
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

/**
 * Store product variants. A product can be sold under a variant id that carries one extra segment
 * before its first number: "credits.1.1" is sold as "credits.<variant>.1.1" and
 * "com.dorderio.pro.yearly.2" as "com.dorderio.pro.yearly.<variant>.2". The product lists of the
 * app hold the base ids; the credit screens strip ".<variant>." to get a base id back.
 * The variant in force is the remote config's "sku_variant" string; blank = no variant.
 */
fun productVariant(): String? = Firebase.remoteConfig.getString("sku_variant").trim().takeIf { it.isNotEmpty() }

/** The store id of base product [product] under the variant in force ([product] itself without one). */
fun toSku(product: String): String = product.toSku()

/** The store id of this base product under [variant] (the receiver itself without one, or when it already carries it). */
fun String.toSku(variant: String? = productVariant()): String {
    if (variant.isNullOrEmpty() || contains(".$variant."))
        return this
    val segments = split('.')
    val firstNumber = segments.indexOfFirst { s -> s.isNotEmpty() && s.all { it.isDigit() } }
    return if (firstNumber <= 0)
        "$this.$variant"
    else
        (segments.take(firstNumber) + variant + segments.drop(firstNumber)).joinToString(".")
}

/**
 * The base id a store product [sku] stands for under [variant]: the variant segment dropped, so
 * purchases made under a variant id match the base ids of the product lists and queried details.
 */
fun applySkuVariant(sku: String, variant: String?): String =
    if (variant.isNullOrEmpty()) sku else sku.replace(".$variant.", ".")

/**
 * Reads the variant in force once the remote config has been fetched: [callback] gets the variant
 * ("" for none), or null when no config could ever be fetched (the variant is then unknown and
 * product ids can't be matched). Runs on the main thread, while [activity] is alive.
 */
fun fetchSkuVariant(activity: Activity, callback: (String?) -> Unit) {
    Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
        if (activity.isDestroyed)
            return@addOnCompleteListener
        if (!task.isSuccessful && isRemoteConfigNotFetched())
            callback(null)
        else
            callback(productVariant().orEmpty())
    }
}
