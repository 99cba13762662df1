package com.dorderio.app.activity.main

class PlaceVectorOrImageErrorHandler(private val activity: DesignEditorActivity) : (Throwable) -> Unit {

    /**
     * Errors are only logged as editor events and are not shown to the user.
     */
    override fun invoke(e: Throwable) {
        activity.logEvent("editor_error", e, null)
    }
}
