/*
 * Clears any error shown on the emails field whenever its text changes; the three Int arguments
 * are ignored.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.clearError

class EmailsTextChangedListener(private val holder: Team.AddAndSearchUsersViewHolder) :
        (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(p1: CharSequence, p2: Int, p3: Int, p4: Int) {
        holder.etEmails.clearError()
    }
}
