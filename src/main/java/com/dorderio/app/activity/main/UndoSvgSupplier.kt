package com.dorderio.app.activity.main

/** Always supplies the stored SVG, ignoring the current one. */
internal class UndoSvgSupplier(val svg: String) : (String) -> String? {
    /**
     * The incoming SVG is discarded so the stored one is restored.
     */
    override fun invoke(it: String) = svg
}
