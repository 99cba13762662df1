/*
 * Redraws the whole list through notifyDataSetChanged, but only while isVideoOrder is set.
 */
package com.dorderio.app.fragments.editor

fun VideoParts.refreshVideoOrder() {
    if (isVideoOrder) notifyDataSetChanged()
}
