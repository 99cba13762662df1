/*
 * Loads the language list from the bundled languages.json asset. It can keep only the codes in the
 * supported-languages preference and order the list by the preferred language list. A null context
 * returns null without calling onFailure. A read, parse or null failure is logged, onFailure is
 * invoked and null is returned.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.logException
import com.dorderio.core.util.readContent
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class Language(
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("nativeName") val nativeName: String,
    @SerializedName("extraNames") val extraNames: List<String>?
) {
    companion object {
        fun getAll(context: Context?, sorted: Boolean, supportedOnly: Boolean, onFailure: (() -> Unit)?): List<Language>? {
            return try {
                context?.assets?.open("languages.json")?.let { stream ->
                    stream.readContent().fromJsonOrNull(object : TypeToken<MutableList<Language>>() {}, "")!!
                        .apply {
                            // Remove languages missing from the supported languages preference
                            if (supportedOnly) {
                                // The preference is read on every call. The !! turns a null result
                                // into an exception, which takes the failure path.
                                val supportedLanguages = sharedPrefs(null).getStringSet("prefsKeySupportedLanguages", AppInfo.defaultSupportedLanguages)!!
                                // Removes entries in place from the parsed mutable list.
                                removeAll { !supportedLanguages.contains(it.code) }
                            }

                            // Order by the position of the two-letter code in the preferred language list
                            if (sorted && size > 1)
                                // Only the first two characters of each code are compared, so a
                                // code shorter than two characters throws and takes the failure
                                // path. Codes not in the preferred list get index -1 and sort
                                // before every listed one. For example, with preferred [en, fr],
                                // the codes fr, de and en-GB order as de, en-GB, fr.
                                sortWith { lhs, rhs -> compareValues(AppInfo.preferredLanguages.indexOf(lhs.code.substring(0, 2)), AppInfo.preferredLanguages.indexOf(rhs.code.substring(0, 2))) }
                        }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                onFailure?.invoke()
                null
            }
        }
    }
}
