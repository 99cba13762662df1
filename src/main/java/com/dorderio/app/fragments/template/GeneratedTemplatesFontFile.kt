/*
 * Returns a callback that calls notifyDataSetChanged only when it receives true and
 * Logger2.isUsable holds.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.util.Logger2

fun GeneratedTemplates.fontFileCallback(): (Boolean) -> Unit = {
    if (it && Logger2.isUsable(this))
        notifyDataSetChanged()
}
