/*
 * Hides the soft keyboard for the search field, then clears that field's focus.
 */
package com.dorderio.app.fragments

import com.dorderio.core.base.hideKeyboardFromView

class HideSearchKeyboardAction(private val holder: Team.AddAndSearchUsersViewHolder) : () -> Unit {
    override fun invoke() {
        hideKeyboardFromView(holder.etSearch, null)
        holder.etSearch.clearFocus()
    }
}
