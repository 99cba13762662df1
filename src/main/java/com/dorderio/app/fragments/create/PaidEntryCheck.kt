package com.dorderio.app.fragments.create

internal class PaidEntryCheck(
    private val paid: Set<String>,
    private val options: SearchOptions,
    private val upsell: Set<String>,
    private val allLegacyModels: Set<String>
) : (Map.Entry<String, List<String>>) -> Boolean {
    /**
     * True when any spec's collection is paid or upsell and its collection key is not a legacy model.
     */
    override fun invoke(it: Map.Entry<String, List<String>>) = it.value.any { spec -> (options.getCollectionKey(spec) in paid || options.getCollectionKey(spec) in upsell) && options.getCollectionKey(spec) !in allLegacyModels }
}
