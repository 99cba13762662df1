package com.dorderio.app.fragments.create

internal class FreeEntryCheck(
    private val free: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Map.Entry<String, List<String>>) -> Boolean {
    /**
     * True when any spec has a free collection and its collection key is not a legacy model.
     */
    override fun invoke(it: Map.Entry<String, List<String>>) = it.value.any { spec -> options.getCollectionKey(spec) in free && options.getCollectionKey(spec) !in allLegacyModels }
}
