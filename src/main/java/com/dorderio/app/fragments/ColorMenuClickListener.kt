package com.dorderio.app.fragments

import android.view.View
import android.view.ViewGroup
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.dorderio.core.base.Pager

/**
 * Receives a tab's custom view that [AsyncLayoutInflater] inflated for the tab at [position] of
 * [pager], and hands it to the pager's [Pager.inflateTabView] with [callback]. [kind] tells the
 * pager's inflation requests apart for the callers; the listener has this one action.
 */
class ColorMenuClickListener(
    private val pager: Pager,
    private val position: Int,
    private val callback: (Pager.(View) -> Unit)?,
    private val kind: Int
) : AsyncLayoutInflater.OnInflateFinishedListener {

    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        pager.inflateTabView(position, view, parent, callback)
    }
}
