/*
 * Turns one map entry into a lazy sequence of collection keys through UpsellFilter and
 * UpsellCollectionKey, and passes the whole spec list so the filter can inspect sibling specs of
 * the same model.
 */
package com.dorderio.app.fragments.create

internal class UpsellEntries(
    private val options: SearchOptions,
    private val allUpsellModels: MutableSet<String>,
    private val allLegacyModels: Set<String>,
    private val subscription: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(it: Map.Entry<String, List<String>>) = it.value.let { specification ->
        specification.asSequence().filter(UpsellFilter(options, allUpsellModels, allLegacyModels, subscription, allLegacyCollections, specification)).map(UpsellCollectionKey(options))
    }
}
