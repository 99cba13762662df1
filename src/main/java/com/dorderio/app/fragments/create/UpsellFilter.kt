/*
 * Upsell spec predicate that may also remove the spec's collection key from the caller's shared
 * allUpsellModels set.
 */
package com.dorderio.app.fragments.create

internal class UpsellFilter(
    private val options: SearchOptions,
    private val allUpsellModels: MutableSet<String>,
    private val allLegacyModels: Set<String>,
    private val subscription: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val specification: List<String>
) : (String) -> Boolean {
    override fun invoke(spec: String): Boolean {
        val model = options.getCollectionKey(spec)
        val col = options.getCollectionKey(spec)
        val contains = model in allUpsellModels
        val result = contains && model !in allLegacyModels && col !in subscription && col !in allLegacyCollections
        // A model whose specs are all covered by the subscription is no longer offered as upsell
        if (contains && specification.asSequence().filter(UpsellModelMatch(options, model)).all { options.getCollectionKey(it) in subscription }) allUpsellModels.remove(model)
        // The result is computed before the removal, so the current spec still passes; later specs
        // with the same key see it removed, once the lazy sequence reaches them.
        return result
    }
}
