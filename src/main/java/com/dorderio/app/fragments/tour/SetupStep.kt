package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import java.lang.ref.WeakReference

/**
 * A step of a set-up flow shown as a dialog: [onSetupView] sets up its views once they exist, and
 * [continueFlow] moves on to the step at index i of the flow's dialogs (after the last one the
 * dialog just closes).
 */
abstract class SetupStep : DialogScreenFragment() {
    open fun onSetupView(savedInstanceState: Bundle?) {}

    override fun initContent(savedInstanceState: Bundle?) = onSetupView(savedInstanceState)

    open fun continueFlow(i: Int, flow: List<DialogScreen>) {
        val next = flow.getOrNull(i)
        if (next != null)
            showScreen(next, true)
        else
            dismiss()
    }
}

/** The set-up flow: the step on screen attaches itself when it sets up its views. GUESS. */
object SetupFlow {
    private var current: WeakReference<SetupStep>? = null

    fun attach(step: SetupStep) {
        current = WeakReference(step)
    }
}
