/*
 * Writes CSS @font-face rules for a font variant, and fetches the user's credit balance from the
 * server. A successful fetch saves the funds in preferences, posts a change event and reports
 * through the optional callback: the amount, null on failure, or -1 when skipped.
 */
package com.dorderio.app.utilities

import org.json.JSONObject
import android.content.Context
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.describeResult
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.nullIfEmpty
import java.io.BufferedWriter

fun BufferedWriter.writeFontFace(family: String, variant: String, url: String) {
    // Weight is the text before "italic", so "700italic" gives weight 700 and style italic, while
    // "italic" alone leaves nothing and falls back to "regular".
    val weight = variant.substringBefore("italic").nullIfEmpty() ?: "regular"
    val style = if (variant.endsWith("italic")) "italic" else "normal"

    write("@font-face {")
    newLine()
    write("font-family: \"$family\";")
    newLine()
    write("font-weight: $weight;")
    newLine()
    write("font-style: $style;")
    newLine()
    write("src: url('$url');")
    newLine()
    write("}")
    newLine()
    newLine()
}

fun fetchCredit(context: Context?, callback: ((Int?) -> Unit)?) {
    // The request is skipped in company flow or when credits are disabled.
    if (!isInCompanyFlow && isCreditsEnabled) {
        Event("cmdNotifyFetchingCredit").postDelayed(0L)
        FirestarterK<JSONObject>(context?.getLifecycleScope(), "affiliation/funding", env = ServerConfig.serverUrl) cb@{
            val success = it.result

            if (success != null && success.has("available_funds")) {
                val funds = success.getInt("available_funds")
                Prefs.putInt(Prefs.getPrefs(null), "prefsKeyCredit", funds)
                Event("cmdNotifyCreditChanged").postDelayed(0L)
                callback?.invoke(funds)
            } else {
                // Only a non-null result missing the field is logged; a null result just reports
                // null.
                if (success != null)
                    Logger2.logException(Exception("Weird result for affiliation/funding ${it.status}: ${describeResult(it.result)}"))
                callback?.invoke(null)
            }
        }
    } else {
        callback?.invoke(-1)
    }
}
