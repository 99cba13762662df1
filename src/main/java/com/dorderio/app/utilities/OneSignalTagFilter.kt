/*
 * Predicate that rejects the tag keys "user_type" and "first_name" and accepts every other key.
 */
package com.dorderio.app.utilities

object OneSignalTagFilter : (String) -> Boolean {
    override fun invoke(p1: String) =
        p1 != "user_type" && p1 != "first_name"
}
