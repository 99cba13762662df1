/*
 * Maps a spec string to its collection key through SearchOptions.
 */
package com.dorderio.app.fragments.create

internal class PaidCollectionKey(private val options: SearchOptions) : (String) -> String {
    override fun invoke(spec: String) = options.getCollectionKey(spec)
}
