/*
 * Handles clicks on a row by flipping one PullOutPrintProof checkbox: index 0 toggles cbSatisfied,
 * index 1 toggles cbTerms, and a disabled box or any other index stays unchanged.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import kotlinx.android.synthetic.main.fragment_pull_out_print_proof.*

class CheckBoxToggleListener(private val index: Int, private val proof: PullOutPrintProof) : View.OnClickListener {

    override fun onClick(v: View) {
        when (index) {
            0 -> proof.cbSatisfied?.run {
                if (isEnabled) isChecked = !isChecked
            }

            1 -> proof.cbTerms?.run {
                if (isEnabled) isChecked = !isChecked
            }
        }
    }
}
