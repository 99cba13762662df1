package com.dorderio.app.fragments

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import okhttp3.Call

/**
 * The "this may take a while" progress dialog of a picked file's heavy processing: closing it ends
 * the heavy processing state and cancels the file's download when one is under way ([call]).
 * [source] tells which job showed the dialog (0 a media pick, 1 a set of picked items, 2 a cell's
 * edit press); all end the same way.
 */
class HeavyProcessingDismissListener(
    private val heavyProcessing: Ref.BooleanRef,
    private val call: Call?,
    @Suppress("unused") private val source: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        heavyProcessing.element = false
        call?.cancel()
    }
}
