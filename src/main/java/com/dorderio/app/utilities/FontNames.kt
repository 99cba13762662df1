package com.dorderio.app.utilities

/**
 * The words of this camel-case name (see [camelCaseRegex]) joined by [spacer], e.g. a font style
 * name "SemiBoldItalic" with " " gives "Semi Bold Italic".
 */
fun String.withSpacer(spacer: String): String =
    split(camelCaseRegex).filter { it.isNotEmpty() }.joinToString(spacer)
