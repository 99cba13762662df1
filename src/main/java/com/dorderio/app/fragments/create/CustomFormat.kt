package com.dorderio.app.fragments.create

import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.app.activity.main.createFormatAndToast
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.PaperSizeSpec
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R
import kotlinx.coroutines.launch

/**
 * Makes a format of the user's own: a name and a size in one of the units the size limits are
 * given for ("UNIT" picks the unit first checked). The format is saved among the custom formats,
 * and the screens listing formats are told (cmdAddCustomFormat).
 */
open class CustomFormat : DialogScreenFragment(), FormatCreator {

    override val screenName: String get() = "Custom Format"

    override val layoutRes: Int
        get() = R.layout.dialog_custom_format

    override val titleRes: Int
        get() = R.string.custom_format

    override val formatsRepository: FormatsRepository
        get() = Dorderio.formatsRepository

    override val standardSizeSpecs: List<PaperSizeSpec>
        get() = Dorderio.sizeRepository.sizeLimits.filter { isOffered(it) }

    /** Whether a size may be given in [spec]'s unit here. */
    open fun isOffered(spec: PaperSizeSpec): Boolean = true

    override val nameEditText: EditText?
        get() = contentView?.findViewById(R.id.etName)

    override val widthText: EditText?
        get() = contentView?.findViewById(R.id.etWidth)

    override val heightText: EditText?
        get() = contentView?.findViewById(R.id.etHeight)

    override val unitGroup: RadioGroup?
        get() = contentView?.findViewById(R.id.rgUnit)

    override fun configureAlert(builder: AlertDialog.Builder) {
        // The button's listener is replaced once shown, so that a wrong entry keeps the dialog open
        builder.setPositiveButton(R.string.add_format, null)
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        val group = unitGroup ?: return
        val preferred = arguments?.getString("UNIT")

        standardSizeSpecs.forEachIndexed { i, spec ->
            group.addView(RadioButton(group.context).apply {
                id = i + 1
                text = spec.unit
            })
        }

        val checked = standardSizeSpecs.indexOfFirst { it.unit.equals(preferred, true) }.takeIf { it >= 0 } ?: 0
        if (group.childCount > checked) group.check(group[checked].id)
    }

    override fun onAlertShown(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (addFormat()) dismiss()
        }
    }

    /** The unit checked in [unitGroup]. */
    private fun checkedSpec(): PaperSizeSpec? {
        val group = unitGroup ?: return null
        val index = (0 until group.childCount).firstOrNull { group[it].id == group.checkedRadioButtonId } ?: return null
        return standardSizeSpecs.getOrNull(index)
    }

    /**
     * Saves the format entered; false, with the wrong fields marked, when the name is empty or a
     * side is not a number within the unit's limits.
     */
    private fun addFormat(): Boolean {
        val nameField = nameEditText ?: return false
        val widthField = widthText ?: return false
        val heightField = heightText ?: return false
        val spec = checkedSpec() ?: return false

        val name = nameField.text.toString().trim()
        val enteredWidth = widthField.text.toString().toDoubleOrNull()?.takeIf { it >= spec.minWidth.toDouble() && it <= spec.maxWidth.toDouble() }
        val enteredHeight = heightField.text.toString().toDoubleOrNull()?.takeIf { it >= spec.minHeight.toDouble() && it <= spec.maxHeight.toDouble() }

        if (name.isEmpty()) nameField.error = getString(R.string.add_name)
        if (enteredWidth == null) widthField.error = getString(R.string.enter_a_size_between_s_and_s, spec.minWidth.toString(), spec.maxWidth.toString())
        if (enteredHeight == null) heightField.error = getString(R.string.enter_a_size_between_s_and_s, spec.minHeight.toString(), spec.maxHeight.toString())
        if (name.isEmpty() || enteredWidth == null || enteredHeight == null) return false

        val host = activity ?: return false
        // The activity's scope: the format is saved after this dialog is gone
        host.lifecycleScope.launch {
            createFormatAndToast(host, name, enteredWidth, enteredHeight, spec)
        }
        return true
    }
}
