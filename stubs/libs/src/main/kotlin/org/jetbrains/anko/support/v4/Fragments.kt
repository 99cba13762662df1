// Stands in for Anko's fragment helper (org.jetbrains.anko.support.v4.withArguments): sets a fragment's
// arguments from pairs (here on AndroidX fragments).
package org.jetbrains.anko.support.v4

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** Replaces the fragment's arguments with a Bundle of the pairs and returns the fragment. */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleOf(*params)
    return this
}
