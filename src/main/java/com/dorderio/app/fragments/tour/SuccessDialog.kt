/*
 * Shows a success dialog that plays its animated icon, fills its title and subtitle from the
 * fragment arguments, and closes itself a few seconds after the alert appears. initContent sets up
 * the content, and onAlertShown then runs the timed fade and dismissal.
 */
package com.dorderio.app.fragments.tour

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import kotlinx.coroutines.delay

class SuccessDialog : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_success
    override val screenName: String = "Success Dialog"

    override fun initContent(bundle: Bundle?) {
        view?.findViewById<ImageView>(R.id.ivSuccess)?.let { (it.drawable as AnimatedVectorDrawable).start() }

        val tvTitle = view?.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = view?.findViewById<TextView>(R.id.tvSubtitle)

        // Text arguments may be passed either as a string or as a string resource id
        arguments?.getString("argTitle")?.let { tvTitle?.setText(it) } ?: arguments?.getInt("argTitle")?.takeIf { it != 0 }?.let { tvTitle?.setText(it) }
        // For both keys a string wins. getInt returns 0 when no int is stored, and takeIf drops
        // that 0, so the layout text stays.
        arguments?.getString("argSubtitle")?.let { tvSubtitle?.setText(it) } ?: arguments?.getInt("argSubtitle")?.takeIf { it != 0 }?.let { tvSubtitle?.setText(it) }
    }

    override fun onAlertShown(d: AlertDialog) {
        // After 3500 ms a 450 ms fade-out is started and dismiss is called right after it. The
        // coroutine runs in lifecycleScope, so it is cancelled with the fragment.
        lifecycleScope.launchOnMain {
            delay(3500L)
            view?.animate()?.alpha(0f)?.setDuration(450L)?.start()
            dismiss()
        }
    }

}
