/*
 * Ready check that passes only once the view has a non-zero height.
 */
package com.dorderio.app

import android.view.View

internal object FixHeaderPositionCheck : (View) -> Boolean {
    override fun invoke(v: View) = v.height > 0
}
