/*
 * Opens the clicked link, passed as a string, in a web container started from the text view's
 * context.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.startActivity
import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity

private class ShowDeletedLink(private val tv: TextView) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        tv.context?.startActivity<WebContainerActivity>("text" to p1 as String)
    }
}
