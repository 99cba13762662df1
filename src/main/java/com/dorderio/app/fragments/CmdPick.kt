package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/**
 * What a colour picker page ([CustomColorPicker]) asks of the screen hosting it (the colour picker
 * activity): [Kind.OUTPUT] hands the picked colour ([onCommand]'s arg1) back as the result;
 * [Kind.INPUT] asks for the colour to be typed in, as HSV values (an IntArray) or as an RGB colour
 * (an Int) in arg4, with arg5 handed to the input dialog as its arguments.
 */
interface CmdPick {

    enum class Kind { OUTPUT, INPUT }

    companion object {
        val output = Kind.OUTPUT
        val input = Kind.INPUT
    }

    fun onCommand(
        arg0: Kind? = null,
        arg1: Int = 0,
        arg3: Kind? = null,
        arg4: Any? = null,
        arg5: Map<String, Any?>? = null
    )
}

/** The kinds of [CmdPick] (its companion). */
val KClass<CmdPick>.co: CmdPick.Companion? get() = CmdPick

/** The argument key of a colour dialog's "show the brand kit and add to recent colours" option. */
const val keyColorDialogShowBrandKitAndAddToRecent = "argShowBrandKitAndAddToRecent"

/**
 * The nearest screen around this fragment that handles [command]: its parent fragments first,
 * then its activity; null when none does.
 */
fun <T : Any> Fragment.findNavigationControllerWhoCan(command: KClass<T>): T? {
    val type = command.java

    generateSequence(parentFragment) { it.parentFragment }
        .firstOrNull { type.isInstance(it) }
        ?.let { return type.cast(it) }

    return activity?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
}
