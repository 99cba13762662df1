package com.dorderio.app.widget

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.core.base.getPrefs
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.getDesignId
import com.dorderio.core.util.getDesignType
import com.dorderio.presentations.R

/**
 * Introduces template automation before its first use. Going on marks the intro as seen (the
 * template options then start automation at once) and starts automation for the template the
 * dialog was opened for ("item" = design id, "index" = design type, "argCampaignId").
 */
class TemplateAutomationIntro : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_title
    override val screenName: String get() = DialogScreen.TEMPLATE_AUTOMATION_INTRO.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setMessage(R.string.use_smart_design_automation_to_etc)
        builder.setPositiveButton(R.string.next) { _, _ ->
            getPrefs(null).edit().putBoolean("prefsKeyAutoCreateIntroShown", true).apply()
            Event("cmdStartTemplateAutomationActivity", text = arguments?.getString("argCampaignId"),
                value = getDesignType(this), delay = getDesignId(this)).postDelayed(0L)
        }
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.autocreate_designs_with_automation)
    }
}
