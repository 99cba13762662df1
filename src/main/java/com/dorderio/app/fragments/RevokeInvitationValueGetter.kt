/*
 * Function returning a map entry's list value and ignoring its key.
 */
package com.dorderio.app.fragments

data object RevokeInvitationValueGetter : (Map.Entry<*, List<*>>) -> List<*> {
    override fun invoke(entry: Map.Entry<*, List<*>>): List<*> = entry.value
}
