package com.dorderio.app.utilities

import com.dorderio.presentations.R

/**
 * A type of support request.
 *
 * @param subjectId The ID of a string resource for the subject of the request.
 * @param noMinCharacters Whether the description of the issue has no minimum number of characters.
 */
enum class Support(val subjectId: Int = R.string.report_an_issue, val noMinCharacters: Boolean = false) {

    CRASH(R.string.report_a_crash, noMinCharacters = true),
    /**
     * Entries without arguments use the generic issue subject and require the minimum description
     * length.
     */
    LIVE_BUG,
    FEATURE_REQUEST(R.string.request_a_feature, noMinCharacters = false),
    UNHAPPY,
    PURCHASE(noMinCharacters = true),
    CANCELATION,
    COPYRIGHT(R.string.report_copyright_infringement, noMinCharacters = true)
}
