/*
 * Offers an upgrade for stock background removal, with force set, through the fragment's activity.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment

internal fun showRemoveBackgroundNotice(fragment: Fragment) {
    fragment.activity.offerUpgrade("Remove background from stock", force = true)
}
