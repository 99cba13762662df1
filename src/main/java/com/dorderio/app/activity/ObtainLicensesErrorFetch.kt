/*
 * Swaps a placeholder's JSON media value for a licensed URL and thumbnail. Values not starting
 * with '{' or not parsing as Media stay unchanged.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Media
import com.dorderio.app.activity.main.MediaTypeToken
import com.dorderio.app.model.Placeholder
import com.dorderio.core.util.fromJsonOrNull

internal suspend fun fetchPlaceholderLicense(placeholder: Placeholder, activity: TemplateAutomationActivity) {
    (placeholder.value?.takeIf { it.startsWith('{') }?.fromJsonOrNull(MediaTypeToken(), "")?.let { media ->
        val license = activity.repository.obtainLicense(media, activity.brandKitContext).first().toLicenseable()

        placeholder.value = license.url
        placeholder.thumbUrl = license.thumbUrl
    })
}
