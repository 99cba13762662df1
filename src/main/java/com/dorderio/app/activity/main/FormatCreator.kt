package com.dorderio.app.activity.main

import android.app.Activity
import android.widget.EditText
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.PaperSizeSpec

/**
 * A screen where the user makes a format of their own: a name, a width and a height, in one of
 * [standardSizeSpecs]' units ([unitGroup] holds one button per unit, in that order). createFormat
 * saves it among the custom formats; SelectStandardSize fills the fields from a standard size.
 */
interface FormatCreator {
    val formatsRepository: FormatsRepository

    val nameEditText: EditText?

    val widthText: EditText?

    val heightText: EditText?

    val unitGroup: RadioGroup?

    /** The units a size can be given in, with the limits of each. */
    val standardSizeSpecs: List<PaperSizeSpec>
}

/** The activity of a creator that is a fragment; the format events are addressed to it. */
val FormatCreator.activity: Activity?
    get() = (this as? Fragment)?.activity
