/*
 * Turns one map entry into a lazy sequence of collection keys: SubscriptionFilter filters the
 * entry's specs and SubscriptionCollectionKey maps each survivor, and nothing runs until the
 * sequence is iterated.
 */
package com.dorderio.app.fragments.create

internal class SubscriptionEntries(
    private val options: SearchOptions,
    private val allSubscriptionModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val free: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(it: Map.Entry<String, List<String>>) = it.value.asSequence().filter(SubscriptionFilter(options, allSubscriptionModels, allLegacyModels, free, allLegacyCollections)).map(SubscriptionCollectionKey(options))
}
