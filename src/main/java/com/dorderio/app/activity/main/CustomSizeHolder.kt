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
        get() = unitToggle?.checkedUnit

    /**
     * Adds one button per unit of the size limits and checks the one saved under "UNIT" in
     * [savedInstanceState] (the first unit otherwise); the create button posts the size entered.
     */
    fun bind(savedInstanceState: Bundle?) {
        unitToggle?.showUnits(sizeRepository.sizeLimits, savedInstanceState?.getString("UNIT"))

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

        val width = widthField.sideWithin(spec.minWidth, spec.maxWidth)
        val height = heightField.sideWithin(spec.minHeight, spec.maxHeight)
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

/** The unit of this group's checked button (its tag); null when none is checked. */
internal val MaterialButtonToggleGroup.checkedUnit: String?
    get() = findViewById<View>(checkedButtonId)?.tag as? String

/** Shows one button per unit of [specs], tagged with it, and checks [savedUnit]'s (the first unit otherwise). */
internal fun MaterialButtonToggleGroup.showUnits(specs: List<PaperSizeSpec>, savedUnit: String?) {
    isSingleSelection = true
    isSelectionRequired = true
    removeAllViews()

    specs.forEachIndexed { i, spec ->
        addView(MaterialButton(context).apply {
            id = i + 1
            tag = spec.unit
            text = spec.unit
        })
    }

    val checked = specs.indexOfFirst { it.unit.equals(savedUnit, true) }.takeIf { it >= 0 } ?: 0
    if (specs.isNotEmpty()) check(checked + 1)
}

/** The side entered in this field when it is a number within [min]..[max]; else the field is marked and null returned. */
internal fun EditText.sideWithin(min: Double, max: Double): Double? {
    val side = text.toString().toDoubleOrNull()?.takeIf { it >= min && it <= max }
    if (side == null) error = context.getString(R.string.enter_a_size_between_s_and_s, min.toString(), max.toString())
    return side
}
