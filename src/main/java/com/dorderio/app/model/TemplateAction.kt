package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R

/**
 * The options of a template: auto-create from it (or from its whole collection), manage it on the
 * desktop, view it, or open it in the editor. An action with a [badge] shows it next to its title.
 */
enum class TemplateAction(override val iconId: Int, override val titleId: Int, val badge: Int? = null) : RecyclerItem {
    AUTOMATION(R.drawable.ic_autocreate_24dp, R.string.autocreate_designs_with_automation),
    AUTOMATION_ALL(R.drawable.ic_autocreate_24dp, R.string.autocreate_whole_collection),
    MANAGE(R.drawable.ic_launch_24dp, R.string.manage_template),
    VIEW(R.drawable.ic_templates_24dp, R.string.view),
    EDITOR(R.drawable.ic_edit_24dp, R.string.open_in_editor);

    override val icon: Drawable? = null
    override val title: String? = null
    override val contentDescription: String? = null
}
