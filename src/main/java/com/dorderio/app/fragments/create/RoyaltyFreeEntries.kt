/*
 * Turns one map entry into a lazy sequence of collection keys: RoyaltyFreeFilter filters the
 * entry's specs and RoyaltyFreeCollectionKey maps the survivors, and an empty list gives an empty
 * sequence.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeEntries(
    private val options: SearchOptions,
    private val allRoyaltyFreeCollections: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val allLegacyModels: Set<String>,
    private val type: String
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(it: Map.Entry<String, List<String>>) = it.value.asSequence().filter(RoyaltyFreeFilter(options, allRoyaltyFreeCollections, allLegacyCollections, allLegacyModels, type)).map(RoyaltyFreeCollectionKey(options))
}
