/*
 * Turns one entry's models into a lazy sequence filtered by PaidModelFilter and mapped by
 * PaidModelMapper. The filter also receives the free and subscription sets.
 */
package com.dorderio.app.fragments.create

internal class PaidProviderConfigMapper(
    private val options: SearchOptions,
    private val allPaidModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val free: Set<String>,
    private val subscription: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(
        entry: Map.Entry<String, List<String>>
    ): Sequence<String> {
        // The entry key is unused here, and filtering runs only when the sequence is consumed.
        return entry.value.asSequence()
            .filter(PaidModelFilter(options, allPaidModels, allLegacyModels, free, subscription, allLegacyCollections))
            .map(PaidModelMapper(options))
    }
}
