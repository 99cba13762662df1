/*
 * Decides what happens to a tapped template once both the credit load and the expenses load have
 * reported back. CreditLoaded and ExpensesLoaded share the Ref.BooleanRef flags with this class;
 * each sets its flag and then calls checkCompletion. Only when both flags are true does anything
 * run. That run hides progress, then reports an error, opens an owned template, shows an upgrade
 * prompt when stored credit is too low, or starts AvailableCreditActivity with the template's
 * data, and may post an owned-templates-changed event.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import android.view.View
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.model.Identifiable
import com.dorderio.app.model.RestrictedItem
import com.dorderio.app.model.TemplateItem
import com.dorderio.core.network.ConnectionChecker
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.core.util.serialize
import org.jetbrains.anko.internals.AnkoInternals
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import com.dorderio.core.base.readInt
import com.dorderio.app.utilities.userPrefs

class CheckCompletion(
    val templates: Templates,
    val creditLoaded: Ref.BooleanRef,
    val expensesLoaded: Ref.BooleanRef,
    val error: Ref.BooleanRef,
    val item: TemplateItem,
    val view: View?,
    val position: Int,
    val restrictions: JSONObject?,
    val ownedTemplatesHaveChanged: Ref.BooleanRef,

) : () -> Unit {

    /**
     * Lets an instance be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() = checkCompletion()

    fun checkCompletion() {
        // Each loader calls in once, so the first call finds the other flag still false and does
        // nothing; only the second call gets past these guards.
        if (creditLoaded.element && expensesLoaded.element)
            templates.setProgressState(8)

        // The connection check gates only the action branch, so the progress change above and the
        // event below still happen offline.
        if (creditLoaded.element && expensesLoaded.element && ConnectionChecker.isAvailable(templates)) {
            // Set by CreditLoaded when no credit arrived, or by ExpensesLoaded on failure.
            if (error.element) {
                templates.handleError()
            } else {
                // Owned templates are selected at once, with no credit check.
                if ((item as Identifiable).id in Cache.ownedTemplateIds) {
                    templates.selectTemplate(view, position, item, restrictions)
                } else {
                    val availableCredit = userPrefs().readInt("prefsKeyCredit")
                    val requiredCredit = (item as Identifiable).requiredCredit(templates.format)

                    // Equal credit is enough: with 3 available and 3 required the activity starts,
                    // while with 2 available the upgrade prompt is shown.
                    if (availableCredit < requiredCredit) {
                        Analytics.track("Insufficient credits for template", mapOf(
                            "format" to templates.format!!.name,
                            "template" to ((item as? RestrictedItem)?.label ?: (item as Identifiable).title ?: (item as Identifiable).id.toString())
                        ))

                        templates.activity.showUpgrade("Pick premium template")
                    } else {
                        // Without a view no preview is looked up, so argPreviewUrl is left out of
                        // the intent.
                        val previewUri = if (view != null) {
                            templates.getPreviewUri(view, position, item)
                        } else {
                            null
                        }

                        val pairs = arrayOf(
                            "argRequiredCredit" to (item as Identifiable).requiredCredit(templates.format),
                            "argTemplate" to item.serialize(),
                            "argLayoutFormat" to templates.format!!.serialize(),
                            "item" to templates.hashCode(),
                        )

                        // A detached fragment has no activity, so the intent is null: no extras are
                        // added and nothing is started.
                        val i = templates.activity?.let {
                            AnkoInternals.createIntent(it, AvailableCreditActivity::class.java, *pairs)
                        }

                        if (i != null) {
                            // Position reduced by the number of preceding items that aren't restricted
                            if (templates.isRestrictedMode)
                                // For example, at position 5 with 2 non-restricted items before
                                // it, index is 5 − 2 = 3, the count of restricted items ahead of
                                // it.
                                i.putExtra("index", position - templates.items.subList(0, position).count { it !is RestrictedItem })

                            if (previewUri != null)
                                i.putExtra("argPreviewUrl", previewUri.toString())
                        }

                        i?.let { templates.startActivity(it) }
                    }
                }
            }
        }

        // This runs whether or not the load failed or the device is online, once both loads are
        // done.
        if (creditLoaded.element && expensesLoaded.element && ownedTemplatesHaveChanged.element)
            Event("cmdNotifyOwnedTemplatesChanged").postDelayed(0L)
    }
}
