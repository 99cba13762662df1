/*
 * Predicate that is true exactly for values that are CompoundButton instances.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

internal object CompoundButtonCheck : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is CompoundButton
}
