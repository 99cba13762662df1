package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.PaperSizeSpec
import com.dorderio.app.model.SizeRepository
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * The custom size box of the format order: a name ([hasNameField]), a width and a height in one of
 * the units of the size limits ([unitToggle] holds one button per unit, tagged with it) and the
 * standard size picked. [restore] sets the box up (from the saved state) and its create button
 * saves the entered size among the custom formats; [save] keeps what is entered.
 * [getFragment] is null when the activity itself hosts the box.
 */
interface FormatOrderView {
    val nameField: EditText?

    val createButton: View?

    val widthField: EditText?

    val heightField: EditText?

    val standardSizeField: EditText?

    val unitToggle: MaterialButtonToggleGroup?

    val hasNameField: Boolean

    fun getActivity(): ComponentActivity

    fun getFragment(): Fragment?

    fun getFormatsRepository(): FormatsRepository

    fun getSizeRepository(): SizeRepository

    /** The unit of the checked unit button; null when none is checked. */
    val checkedUnit: String?
        get() = unitToggle?.checkedUnit

    /** Keeps the entered name, sides, standard size and unit in [outState]. */
    fun save(outState: Bundle) {
        outState.putString("NAME", nameField?.text?.toString())
        outState.putString("WIDTH", widthField?.text?.toString())
        outState.putString("HEIGHT", heightField?.text?.toString())
        outState.putString("STANDARD_SIZE", standardSizeField?.text?.toString())
        outState.putString("UNIT", checkedUnit)
    }

    /**
     * Adds one button per unit of the size limits, checking the one saved in [savedInstanceState]
     * (the first unit otherwise), puts the saved entries back and sets up the create button.
     */
    fun restore(savedInstanceState: Bundle?) {
        unitToggle?.showUnits(getSizeRepository().sizeLimits, savedInstanceState?.getString("UNIT"))

        savedInstanceState?.let { state ->
            state.getString("NAME")?.let { nameField?.setText(it) }
            state.getString("WIDTH")?.let { widthField?.setText(it) }
            state.getString("HEIGHT")?.let { heightField?.setText(it) }
            state.getString("STANDARD_SIZE")?.let { standardSizeField?.setText(it) }
        }

        createButton?.setOnClickListener { createEnteredFormat() }
    }

    /**
     * Saves the size entered among the custom formats (named by the name field, or by its size
     * when it is empty); a side that is not a number within the checked unit's limits is marked
     * instead.
     */
    fun createEnteredFormat() {
        val unit = checkedUnit ?: return
        val spec: PaperSizeSpec = getSizeRepository().sizeLimits.firstOrNull { it.unit == unit } ?: return
        val widthField = widthField ?: return
        val heightField = heightField ?: return
        val activity = getActivity()

        val width = widthField.sideWithin(spec.minWidth, spec.maxWidth)
        val height = heightField.sideWithin(spec.minHeight, spec.maxHeight)
        val name = nameField?.text?.toString()?.trim().orEmpty()
        if (width == null || height == null) return

        val creator = object : FormatCreator {
            override val formatsRepository: FormatsRepository get() = getFormatsRepository()
            override val nameEditText: EditText? get() = nameField
            override val widthText: EditText? get() = widthField
            override val heightText: EditText? get() = heightField
            override val unitGroup: android.widget.RadioGroup? get() = null
            override val standardSizeSpecs: List<PaperSizeSpec> get() = getSizeRepository().sizeLimits
        }

        activity.lifecycleScope.launchOnMain {
            creator.createFormatAndToast(activity, name.ifEmpty { "$width x $height $unit" }, width, height, spec)
        }
    }
}
