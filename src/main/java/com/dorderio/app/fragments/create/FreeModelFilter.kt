/*
 * Spec predicate that keeps free, non-legacy models whose collection is not legacy, with one
 * exclusion tied to the provider.
 */
package com.dorderio.app.fragments.create

internal class FreeModelFilter(
    private val options: SearchOptions,
    private val allFreeModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val provider: String
) : (String) -> Boolean {
    /**
     * Example: prefs key "pro" with provider "sstk" yields false even when "pro" is in
     * allFreeModels.
     */
    override fun invoke(spec: String) = options.getPrefsKey(spec).let { m -> (m in allFreeModels && m !in allLegacyModels) && options.getCollectionKey(spec) !in allLegacyCollections && (m != "pro" || provider != "sstk") }
}
