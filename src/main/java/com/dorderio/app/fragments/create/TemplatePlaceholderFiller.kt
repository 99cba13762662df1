package com.dorderio.app.fragments.create

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import com.dorderio.app.Screen
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * A page of a template automation (TemplateAutomationActivity): lists the placeholders of its
 * section, the page at "index", and lets the user type the text ones; what is typed becomes the
 * placeholder's value, which the host submits.
 */
class TemplatePlaceholderFiller : ScreenFragment(), TemplatePlaceholdersPage {

    override val screen = Screen.TEMPLATE_PLACEHOLDER_FILLER

    override fun getLayoutRes() = R.layout.fragment_template_placeholder_filler

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        val container = view?.findViewById<LinearLayout>(R.id.llPlaceholders) ?: return
        val placeholders = (activity as? TemplatePlaceholdersHost)?.getPlaceholders(index) ?: return

        container.removeAllViews()
        for (placeholder in placeholders) {
            val input = EditText(requireContext()).apply {
                hint = placeholder.config.label ?: placeholder.config.key
                setText(placeholder.value)
                // Only text placeholders are typed; the others show the value they were filled with.
                isEnabled = placeholder.config.assetType == TemplateAssetType.TEXT
                doAfterTextChanged { placeholder.value = it?.toString() }
            }
            container.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /** The page's fields have no rules beyond being filled (hasEmptyFields), so nothing is wrong. */
    override fun validate() {}

    override fun hasErrors() = false

    override fun hasEmptyFields() =
        (activity as? TemplatePlaceholdersHost)?.getPlaceholders(index)?.any { it.value.isNullOrEmpty() } == true
}
