/*
 * Function value that maps a provider-to-models entry to its key.
 */
package com.dorderio.app.fragments.create

internal val RightsManagedEntryKey: (Map.Entry<String, List<String>>) -> String = { (key, _) -> key }
