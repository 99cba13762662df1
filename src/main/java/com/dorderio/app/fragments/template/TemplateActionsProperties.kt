package com.dorderio.app.fragments.template

import com.dorderio.app.model.Template
import com.dorderio.core.fragment.ScreenFragment

// The property forms of TemplateActions' getters, under which its extension functions read them.

/** The screen the templates are picked in ([TemplateActions.getFragment]). */
val TemplateActions.fragment: ScreenFragment get() = getFragment()

/** The flow the picker was opened for ([TemplateActions.getFlow]). */
val TemplateActions.flow: PickTemplateFlow get() = getFlow()

/** The templates listed ([TemplateActions.getItems]). */
val TemplateActions.items: ArrayList<Template> get() = getItems()


/** Whether the templates are picked from the editor ([TemplateActions.isInEditor]). */
val TemplateActions.isInEditor: Boolean get() = isInEditor()

/** Whether the user's templates are restricted ([TemplateActions.isRestricted]). */
val TemplateActions.isRestricted: Boolean get() = isRestricted()
