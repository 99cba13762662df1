package com.dorderio.app.widget

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * Warns that the automation page ("index") still has empty fields. Going on answers the
 * "TemplatePlaceholdersWarning_request" result, which lets the automation screen pass the page.
 */
class TemplatePlaceholdersWarning : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_title
    override val screenName: String get() = DialogScreen.TEMPLATE_PLACEHOLDERS_WARNING.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.continue_anyway) { _, _ ->
            parentFragmentManager.setFragmentResult("TemplatePlaceholdersWarning_request", bundleOf("index" to arguments?.getInt("index")))
        }
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.some_fields_are_still_empty)
    }
}
