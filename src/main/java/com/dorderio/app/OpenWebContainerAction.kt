/*
 * Link callback that starts WebContainerActivity from the TextView's context, passing the URI as
 * the text extra.
 */
package com.dorderio.app

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import org.jetbrains.anko.startActivity

class OpenWebContainerAction(private val tv: TextView) : (String) -> Unit {
    override fun invoke(uri: String) {
        tv.context?.startActivity<WebContainerActivity>("text" to uri)
    }
}
