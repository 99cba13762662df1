package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PaperSizeSpec
import com.dorderio.app.model.SizeRepository
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * A custom size box: a width and a height in one of the units the size limits are given for
 * ([unitToggle] holds one button per unit, tagged with it). [bind] sets the box up; its create
 * button posts the entered size as the selected format (cmdFormatSelected, addressed to
 * [hostActivity]).
 */
interface CustomSizeHolder {
    val hostActivity: ComponentActivity?

    val fragment: Fragment

    val searchField: EditText?

    val createButton: View?

    val unitToggle: MaterialButtonToggleGroup?

    val widthField: EditText?

    val heightField: EditText?

    val nameField: EditText?

    val isSelectable: Boolean

    val formatsRepository: FormatsRepository

    val sizeRepository: SizeRepository

    /** The unit of the checked unit button; null when none is checked. */
    val checkedUnit: String?
        get() = unitToggle?.let { group -> group.findViewById<View>(group.checkedButtonId)?.tag as? String }

    /**
     * Adds one button per unit of the size limits and checks the one saved under "UNIT" in
     * [savedInstanceState] (the first unit otherwise); the create button posts the size entered.
     */
    fun bind(savedInstanceState: Bundle?) {
        unitToggle?.let { group ->
            group.isSingleSelection = true
            group.isSelectionRequired = true
            group.removeAllViews()

            val specs = sizeRepository.sizeLimits
            specs.forEachIndexed { i, spec ->
                group.addView(MaterialButton(group.context).apply {
                    id = i + 1
                    tag = spec.unit
                    text = spec.unit
                })
            }

            val saved = savedInstanceState?.getString("UNIT")
            val checked = specs.indexOfFirst { it.unit.equals(saved, true) }.takeIf { it >= 0 } ?: 0
            if (specs.isNotEmpty()) group.check(checked + 1)
        }

        createButton?.setOnClickListener { selectEnteredSize() }
    }

    /**
     * Posts the size entered as the selected format; when a side is not a number within the
     * checked unit's limits, that field is marked instead.
     */
    fun selectEnteredSize() {
        val unit = checkedUnit ?: return
        val spec: PaperSizeSpec = sizeRepository.sizeLimits.firstOrNull { it.unit == unit } ?: return
        val widthField = widthField ?: return
        val heightField = heightField ?: return

        val width = widthField.text.toString().toDoubleOrNull()?.takeIf { it >= spec.minWidth && it <= spec.maxWidth }
        val height = heightField.text.toString().toDoubleOrNull()?.takeIf { it >= spec.minHeight && it <= spec.maxHeight }

        val context = fragment.context ?: return
        if (width == null)
            widthField.error = context.getString(R.string.enter_a_size_between_s_and_s, spec.minWidth.toString(), spec.maxWidth.toString())
        if (height == null)
            heightField.error = context.getString(R.string.enter_a_size_between_s_and_s, spec.minHeight.toString(), spec.maxHeight.toString())
        if (width == null || height == null) return

        val format = LayoutFormat().apply {
            this.width = width.toFloat()
            this.height = height.toFloat()
            this.unit = unit
            title = nameField?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            isCustom = true
        }

        Event("cmdFormatSelected", value = hostActivity?.hashCode() ?: 0, payload = format).postDelayed(0L)
    }
}
