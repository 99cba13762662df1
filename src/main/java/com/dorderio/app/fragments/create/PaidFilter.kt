/*
 * Spec predicate that keeps a spec only when its collection key is in allPaidModels and in none of
 * the legacy model, free, subscription or legacy collection sets.
 */
package com.dorderio.app.fragments.create

internal class PaidFilter(
    private val options: SearchOptions,
    private val allPaidModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val free: Set<String>,
    private val subscription: Set<String>,
    private val allLegacyCollections: Set<String>
) : (String) -> Boolean {
    override fun invoke(spec: String) = options.getCollectionKey(spec).let { m -> m in allPaidModels && m !in allLegacyModels && options.getCollectionKey(spec).let { it !in free && it !in subscription && it !in allLegacyCollections } }
}
