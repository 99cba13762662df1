/*
 * Turns an industry's domain fields into an IndustryOption that holds an id, a drawable, an
 * optional string resource and a title. The drawable and string lookups are done by name, and a
 * failed lookup is reported and falls back to a default.
 */
package com.dorderio.app.model

import android.content.res.Resources
import androidx.annotation.Keep
import com.dorderio.core.base.getResourceId
import com.dorderio.core.util.reportException
import com.dorderio.core.util.snakeToTitle
import com.dorderio.presentations.R
import com.google.gson.annotations.SerializedName
import com.dorderio.app.model.IndustryOption
import java.util.concurrent.CancellationException

@Keep
data class Industry(
    @SerializedName("parent_domain") val parentDomain: String? = null,
    @SerializedName("sub_domain") val subDomain: String? = null,
    val icon: String? = null,
    val visible: Boolean? = true,
    val logo: String? = null
) {
    val option: IndustryOption get() {
        // The sub domain wins over the parent domain, and with both null the id is empty. For
        // example, "real-estate" gives the key "real_estate" and the resource name
        // "industry_real_estate".
        val id = subDomain ?: parentDomain ?: ""
        val key = with(id) {
            replace('-', '_')
        }

        val stringId = if (key == "other")
            R.string.other
        else if (parentDomain != null)
            // Any entry with a parent domain gets no string id, even if it also has a sub domain.
            // Only "other" is checked before this.
            null
        else
            try {
                "industry_$key".getResourceId("string").let { if (it == 0) throw Resources.NotFoundException("0 is not a valid resource") else it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than reported as a missing key.
                throw e
            } catch (e: Throwable) {
                reportException(Exception("NO KEY FOUND industry_$key", e))
                null
            }

        val drawableId = if (key == "other")
            R.drawable.ic_more_circle_24dp
        else if (parentDomain != null)
            // Entries with a parent domain always use the default drawable, without a lookup.
            R.drawable.industry_default
        else try {
            "industry_$key".getResourceId("drawable").let { if (it == 0) throw Resources.NotFoundException("0 is not a valid resource") else it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reportException(Exception("NO KEY FOUND industry_$key", e))
            R.drawable.industry_default
        }

        // The title is built from the key whether or not a string resource was found.
        val title = key.snakeToTitle()
        return IndustryOption(id, drawableId, stringId, title)
    }
}
