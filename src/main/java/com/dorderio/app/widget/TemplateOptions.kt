/*
 * Options dialog that lists template actions and runs the chosen one. createItems filters the
 * TemplateAction enum by feature flags and fragment arguments. Rows whose action has a badge get
 * their own layout and view holder, chosen by view type 1. A click posts an event or starts an
 * activity, then always dismisses the dialog. Looked-up views are cached by id until clearViews.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.FixedRecyclerView
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.TemplateAction
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isCreateTemplateFlow
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.base.getPrefs
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.getDesignId
import com.dorderio.core.util.getDesignType
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.applyPadding

class TemplateOptions : OptionsDialogFragment<TemplateAction>() {
    companion object {}

    override val title = "Template Options"

    /**
     * Read from arguments on first access; null when there are no arguments or no key. Only the
     * automation events carry it.
     */
    val campaignId: String? by lazy {
        arguments?.getString("argCampaignId")
    }

    /**
     * The when is an exhaustive expression over the enum, so a new TemplateAction constant needs a
     * branch here. A missing argument reads as false and hides that action.
     */
    override fun createItems(): List<TemplateAction> {
        return TemplateAction.values().filter {
            when (it) {
                TemplateAction.AUTOMATION -> isAutomationEnabledForAndroid() && arguments?.getBoolean("argAutomatedTemplate") == true
                TemplateAction.AUTOMATION_ALL -> isAutomationEnabledForAndroid() && arguments?.getBoolean("argAutomatedCollection") == true
                TemplateAction.MANAGE -> isCreateTemplateFlow
                TemplateAction.VIEW -> true
                TemplateAction.EDITOR -> true
            }
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // The cast throws if the base class supplies any other RecyclerView type.
        applyPadding(dpToPx(8).toInt(), recyclerView as FixedRecyclerView)
    }

    override fun getIconTint(item: TemplateAction) = R.color.iconInactive

    // Actions with a badge use the badge layout
    override fun getItemViewType(position: Int) = if (items[position].badge != null) 1 else 0

    /**
     * View type 1 must match getItemViewType, so only badged actions get this layout.
     */
    override fun getItemLayout(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.item_option_badge
            else -> super.getItemLayout(viewType)
        }
    }

    override fun createViewHolder(viewType: Int, view: View): ViewHolder {
        return when (viewType) {
            1 -> BadgeViewHolder(view)
            else -> super.createViewHolder(viewType, view)
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val action = items[position]

        when (action) {
            TemplateAction.AUTOMATION, TemplateAction.AUTOMATION_ALL -> {
                // On first use the intro event is posted instead of starting the activity; this
                // code only reads the flag and never sets it.
                val alreadyShownIntro = getPrefs(null).getBoolean("prefsKeyAutoCreateIntroShown", false)
                val designId = getDesignId(this)
                val designType = getDesignType(this)
                // Passed as the tenth Event argument, so one handler serves both automation
                // actions.
                val toStartIntentForAll = action == TemplateAction.AUTOMATION_ALL

                if (!alreadyShownIntro){
                    Event("cmdShowTemplateAutomationIntro",campaignId, designType, null, null, null, null, null, null, toStartIntentForAll, designId).postDelayed(0L)

                } else{
                    Event("cmdStartTemplateAutomationActivity",campaignId, designType, null, null, null, null, null, null, toStartIntentForAll, designId).postDelayed(0L)

                }
            }
            TemplateAction.VIEW, TemplateAction.EDITOR -> {
                // The same event opens either the viewer or the editor; this flag tells which.
                val toOpenEditor = action == TemplateAction.EDITOR
                val designId = getDesignId(this)
                val designType = getDesignType(this)
                Event("cmdOpenTemplateEdit",null, designType, null, null, null, null, null, null, toOpenEditor, designId).postDelayed(0L)
            }
            // If the fragment is detached, activity is null and nothing starts, but the dialog is
            // still dismissed.
            TemplateAction.MANAGE -> activity?.let { AnkoInternals.createIntent(it, DesktopFeaturesActivity::class.java, Pair("argReason", "Manage template")) }?.let { startActivity(it) }
        }

        // Runs after every action, so the dialog never stays open after a click.
        dismiss()
    }
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Only found views are cached, so a miss is looked up again on the next call; before the root
     * view exists it returns null.
     */
    override fun findCachedView(resId: Int): View? {
        var view = viewCache[resId]

        if (view == null) {
            (getView())?.let {
                view = it.findViewById(resId)
                if (view != null)
                    viewCache[resId] = view!!
            }
        }

        return view
    }

    override fun clearViews() {
        viewCache.clear()
    }

    inner class BadgeViewHolder(v: View) : OptionsDialogFragment<TemplateAction>.BaseViewHolder(v) {
        val badge: TextView = v.findViewById(R.id.tvBadge)

        init {
            // Tints the badge background once per holder, and only when a custom color is
            // returned.
            getCustomColorAdjusted(badge.context)?.let {
                badge.background.applyColor(it.toInt(), 0, badge.context)
            }
        }

        override fun bind(position: Int, item: TemplateAction) {
            super.bind(position, item)

            // Safe only because view type 1 is given just to items whose badge is non-null.
            badge.setText(item.badge!!)
        }
    }
}
