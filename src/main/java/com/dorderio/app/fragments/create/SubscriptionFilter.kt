/*
 * Keeps specs whose collection key is in allSubscriptionModels and absent from the legacy model,
 * free and legacy collection sets.
 */
package com.dorderio.app.fragments.create

internal class SubscriptionFilter(
    private val options: SearchOptions,
    private val allSubscriptionModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val free: Set<String>,
    private val allLegacyCollections: Set<String>
) : (String) -> Boolean {
    /**
     * Example: a key found in both allSubscriptionModels and free is rejected.
     */
    override fun invoke(spec: String) = options.getCollectionKey(spec).let { model -> model in allSubscriptionModels && model !in allLegacyModels && options.getCollectionKey(spec).let { col -> col !in free && col !in allLegacyCollections } }
}
