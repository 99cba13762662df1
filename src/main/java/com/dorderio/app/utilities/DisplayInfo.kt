package com.dorderio.app.utilities

import java.util.regex.Pattern

/**
 * How a layout format is shown in lists (LayoutFormat.getDisplayInfo): its brand icon ([iconRes],
 * 0 for none), a [shortName] without the size, the full [title] and the [initial] of its paper cut
 * (e.g. "A4", "US"), null when it has none.
 */
data class DisplayInfo(
    val iconRes: Int,
    val shortName: String,
    val title: String,
    val initial: String?
) {
    companion object {
        /** A size in a format's name, e.g. "8.5 x 11 in", "(210 x 297 mm)", "1080x1080 px". */
        val SIZE_PATTERN: Pattern =
            Pattern.compile("\\(?\\s*\\d+(?:[.,]\\d+)?\\s*[x×]\\s*\\d+(?:[.,]\\d+)?\\s*(?:mm|cm|in|px|pt|\")?\\s*\\)?", Pattern.CASE_INSENSITIVE)

        /** A paper cut in a name without its size: an ISO cut ("A4", "B5", "C6") or a number ("10"). */
        val CUT_PATTERN: Pattern = Pattern.compile("\\b([A-C]\\d{1,2}|\\d{1,2})\\b")

        /** Characters that are no part of a cut's name (brackets, punctuation). */
        val NAME_CLEANER = Regex("[()\\[\\],;:]")

        /** A cut given as a bare number (a US size), which is shown with the "US" initial. */
        val NUMBER_CHECK = Regex("\\d+")

        /** Numbers in names that are no cut (a count, not a paper size). */
        val CUT_EXCLUSIONS: Set<String> = setOf("0", "1")
    }
}
