package com.dorderio.app.activity

/** Sets the injected fields of a [TemplateAutomationActivity] (Hilt_TemplateAutomationActivity). */
interface TemplateAutomationActivity_GeneratedInjector {
    fun injectTemplateAutomationActivity(activity: TemplateAutomationActivity)
}
