/*
 * Turns one provider entry into a lazy sequence: its models are kept only if FreeModelFilter
 * accepts them for that provider, then converted by FreeModelMapper.
 */
package com.dorderio.app.fragments.create

internal class FreeProviderConfigMapper(
    private val options: SearchOptions,
    private val allFreeModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Map.Entry<String, List<String>>) -> Sequence<String> {
    override fun invoke(
        entry: Map.Entry<String, List<String>>
    ): Sequence<String> {
        // The provider key is passed to the filter; the paid mapper passes none.
        val provider = entry.key

        return entry.value.asSequence()
            .filter(FreeModelFilter(options, allFreeModels, allLegacyModels, allLegacyCollections, provider))
            .map(FreeModelMapper(options))
    }
}
