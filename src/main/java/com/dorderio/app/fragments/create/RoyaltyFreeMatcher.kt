/*
 * Predicate that is true when any model in an entry has a collection key that is royalty-free and
 * is not a legacy model; an empty model list gives false.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeMatcher(
    private val royaltyFree: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Map.Entry<String, List<String>>) -> Boolean {
    override fun invoke(
        entry: Map.Entry<String, List<String>>
    ) = entry.value.any {
        royaltyFree.contains(options.getCollectionKey(it)) &&
                !allLegacyModels.contains(options.getCollectionKey(it))
    }
}
