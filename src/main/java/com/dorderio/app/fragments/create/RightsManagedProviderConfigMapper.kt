/*
 * Lazily filters an entry's models with RightsManagedModelFilter, configured by the royalty-free
 * and legacy sets plus type, and maps the survivors with RightsManagedModelMapper. The entry key
 * is ignored.
 */
package com.dorderio.app.fragments.create

internal class RightsManagedProviderConfigMapper(
    private val options: SearchOptions,
    private val allRoyaltyFreeCollections: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val allLegacyModels: Set<String>,
    private val type: String
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(
        entry: Map.Entry<String, List<String>>
    ): Sequence<String> {
        return entry.value.asSequence().filter(
            RightsManagedModelFilter(options, allRoyaltyFreeCollections, allLegacyCollections, allLegacyModels, type)
        ).map(RightsManagedModelMapper(options))
    }
}
