/*
 * Function object that maps a map entry of spec lists to its key.
 */
package com.dorderio.app.fragments.create

internal object EntryKey : (Map.Entry<String, List<String>>) -> String {
    override fun invoke(it: Map.Entry<String, List<String>>) = it.key
}
