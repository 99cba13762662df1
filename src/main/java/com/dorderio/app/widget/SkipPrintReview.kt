package com.dorderio.app.widget

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * The SKIP_PRINT_REVIEW dialog that DialogScreen names (nothing opens it yet): it tells that the
 * print review can be skipped for now; the button just closes it.
 */
class SkipPrintReview : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_title
    override val screenName: String get() = DialogScreen.SKIP_PRINT_REVIEW.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.got_it, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.skip_this_for_now)
    }
}
