/*
 * Opens WebContainerActivity with the clicked string under the "text" extra; the safe call skips
 * it when the context is null.
 */
package com.dorderio.app

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import org.jetbrains.anko.startActivity

class GuestModePrivacyLinkClick(private val tv: TextView) : Function1<String, Unit> {
    override fun invoke(text: String) {
        tv.context?.startActivity<WebContainerActivity>(
            "text" to text
        )
    }
}
