/*
 * Reads the page-id-to-SvgData map from the intent's svg_data_for_page extra, falling back to an
 * empty mutable map when none is returned.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.SvgData
import com.dorderio.core.util.getExtraFromIntent

class SvgDataForPageLoader(
    private val intent: Intent
) {
    operator fun invoke() = intent.getExtraFromIntent<Map<Long, SvgData>>(
        "svg_data_for_page",
        SvgDataForPageTypeToken()
    ) ?: mutableMapOf()
}
