package com.dorderio.app.fragments.create

internal class UpsellModelMatch(
    private val options: SearchOptions,
    private val model: String
) : (String) -> Boolean {
    /**
     * Matches specs whose collection key equals model.
     */
    override fun invoke(spec: String) = options.getCollectionKey(spec) == model
}
