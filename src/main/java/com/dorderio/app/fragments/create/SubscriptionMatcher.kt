/*
 * Predicate that is true when any model in an entry has a collection key in the subscription set
 * that is not a legacy model; an empty model list gives false.
 */
package com.dorderio.app.fragments.create

internal class SubscriptionMatcher(
    private val subscription: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Map.Entry<String, List<String>>) -> Boolean {
    override fun invoke(
        entry: Map.Entry<String, List<String>>
    ) = entry.value.any {
        subscription.contains(options.getCollectionKey(it)) &&
                !allLegacyModels.contains(options.getCollectionKey(it))
    }
}
