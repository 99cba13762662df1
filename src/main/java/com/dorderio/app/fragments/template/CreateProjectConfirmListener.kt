/*
 * Runs when the user confirms project creation. It first shows the main progress indicator, then
 * runs an external connectivity check. Only after that check succeeds does it run an internal
 * check, so the callbacks are nested in that order. If both succeed, it creates the design from
 * the arguments captured in the constructor. An external failure hides the progress and shows a
 * connection toast. An internal failure hides the progress and shows the suggest-contact dialog
 * with the stored reason.
 */
package com.dorderio.app.fragments.template

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.Template
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import org.json.JSONObject

class CreateProjectConfirmListener(
    val actions: TemplateActions,
    val reason: String,
    val position: Int,
    val item: Template,
    val templateId: Long?,
    val formatId: Long,
    val premium: Boolean,
    val usingCredit: Int,
    val joParams: JSONObject,
    val action: (project: Project, createdFrom: String, analyticsElapsedTime: Long) -> Unit
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        actions.fragment.setMainProgressVisibility(View.VISIBLE)

        with(actions.fragment.activity ?: return) {
            pingExternal(this) { externalOk ->
                if (externalOk) {
                    actions.fragment.activity?.let {
                        // Loading is stopped before the result is checked, so it stops for both
                        // outcomes of the internal check.
                        pingInternal(it) { ok ->
                            actions.stopLoading()

                            if (ok) {
                                // The fragment may have detached while the asynchronous checks
                                // ran. In that case only the progress is hidden and no design is
                                // created.
                                if (actions.fragment.isAttached())
                                    actions.createDesign(position, item, templateId, formatId, premium, usingCredit, joParams, action)
                                else
                                    actions.fragment.setMainProgressVisibility(View.GONE)
                            } else {
                                actions.fragment.setMainProgressVisibility(View.GONE)
                                actions.fragment.activity?.showSuggestContactDialog(
                                    reason,
                                    getTextResource(R.string.please_check_your_connection)
                                )
                            }
                        }
                    }
                } else {
                    actions.fragment.setMainProgressVisibility(View.GONE)
                    actions.fragment.toast(R.string.please_check_your_connection)
                }
            }
        }
    }
}
