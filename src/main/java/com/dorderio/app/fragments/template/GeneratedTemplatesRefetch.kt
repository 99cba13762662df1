/*
 * Passes the refresh flag unchanged to fetchItems and does nothing else.
 */
package com.dorderio.app.fragments.template

fun GeneratedTemplates.refetchItems(refresh: Boolean) {
    fetchItems(refresh)
}
