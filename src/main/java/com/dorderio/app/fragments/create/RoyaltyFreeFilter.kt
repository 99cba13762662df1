/*
 * Keeps specs whose display name equals type, whose collection key is royalty-free but not legacy,
 * and whose prefs key is not a legacy model.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeFilter(
    private val options: SearchOptions,
    private val allRoyaltyFreeCollections: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val allLegacyModels: Set<String>,
    private val type: String
) : (String) -> Boolean {
    override fun invoke(spec: String) = options.getCollectionKey(spec).let { col -> col in allRoyaltyFreeCollections && col !in allLegacyCollections && options.getPrefsKey(spec) !in allLegacyModels && options.getDisplayName(spec) == type }
}
