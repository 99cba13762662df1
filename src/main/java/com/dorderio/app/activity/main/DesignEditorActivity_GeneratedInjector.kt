package com.dorderio.app.activity.main

/** Sets the injected fields of a [DesignEditorActivity] (Hilt_DesignEditorActivity). */
interface DesignEditorActivity_GeneratedInjector {
    fun injectDesignEditorActivity(activity: DesignEditorActivity)
}
