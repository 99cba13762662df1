/*
 * Appends the arguments to the base key with no separator, each run through snakeToTitle with its
 * spaces stripped.
 */
package com.dorderio.app.utilities.test

import com.dorderio.core.util.snakeToTitle

open class NormalizedDynamicTestKey : PlaceholderTestKey() {
    private val placeholderKey = "$baseKey%s"

    override fun key(vararg args: Any?): String {
        return key(placeholderKey, *args.map { it?.toString()?.snakeToTitle()?.replace(" ", "") }.toTypedArray())
    }
}
