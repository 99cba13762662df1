package com.dorderio.app.model

/**
 * How a format appears in the setup's format pages (Gson-parsed from the setup configuration, one
 * list per use or company status). [aliases] are other format ids shown as the same entry, [pull]
 * lists formats this entry brings along, [weight] sizes its circle, [scale] is the largest scale
 * any use asked for, [enabled] whether it starts selected.
 */
class FormatConfig(
    val id: String = "",
    val aliases: List<String>? = null,
    val pull: List<String>? = null,
    val weight: Int = 1,
    var scale: Float = 1f,
    val enabled: Boolean = true
) {
    companion object {
        /** The format ids the active company lists as its own (its formats order); null where it lists none. */
        fun listedFormats(): List<String>? = com.dorderio.app.utilities.activeCompany?.formatsOrder
    }
}
