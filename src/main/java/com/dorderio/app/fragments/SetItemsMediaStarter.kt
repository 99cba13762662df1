/*
 * Marks heavy media work as started and shows a progress dialog. The dialog says "downloading"
 * when a Call is given and "processing" otherwise. It then attaches a dismiss listener holding the
 * shared flag, the Call and the value 1.
 */
package com.dorderio.app.fragments

import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

class SetItemsMediaStarter (
    private val heavyProcessing: Ref.BooleanRef,
    private val userProjects: UserProjects
) : Function1<okhttp3.Call?, Unit> {

    override fun invoke(it: okhttp3.Call?) {
        // SetItemsMediaSelectedResult reads this flag to decide whether to dismiss the dialog.
        heavyProcessing.element = true
        userProjects.showProgress(
            R.string.this_may_take_a_while,
            if (it != null)
                R.string.downloading_file
            else
                R.string.processing
        )
        userProjects.progressDialog?.setOnDismissListener(HeavyProcessingDismissListener(
            heavyProcessing,
            it,
            1
        ))
    }
}
