/*
 * Lets the user pick a paper measurement unit from the UnitFilter values, logs the choice and
 * saves it. onItemClick makes sure a logged-in user has a member id, calling showAlert to get one
 * when the stored id is 0, and then hands off to submitUnitFilter. When logged in,
 * submitUnitFilter sends the choice to the server with a PATCH on the member's membership; when
 * logged out, it skips the request. applyUnitFilter then updates Cache and preferences, posts two
 * events and closes the dialog.
 */
package com.dorderio.app.widget

import android.content.SharedPreferences
import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.showProgress
import com.dorderio.app.utilities.hideProgress
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.isPersonalWorkspace as isBrand
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.toJsonRequestBody
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.showFeedbackFormAppendingData as sendSupportRequest
import com.dorderio.app.utilities.refreshMembership as showAlert
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.asItemList
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.pairToMap
import com.dorderio.presentations.R
import com.dorderio.app.ServerConfig as ApiConfig
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.PickerDialog
import com.dorderio.core.util.activityOf
import com.dorderio.core.base.ContextUtils
import org.json.JSONObject
import com.dorderio.core.base.getPrefInt
import com.dorderio.core.base.putPrefString

class UnitFilterPicker : PickerDialog<UnitFilter>() {
    override val title = "Unit Filter Picker"
    /**
     * Built again on each read from the paper_size and measurement_unit strings through the
     * s1_s2_in_brackets format.
     */
    override val subtitle get() = ContextUtils.formatString(R.string.s1_s2_in_brackets, ContextUtils.getString(R.string.paper_size), ContextUtils.getString(R.string.measurement_unit))

    override fun getItems() = UnitFilter.values().asItemList()

    override fun onItemClick(v: View, position: Int) {
        activityOf()?.showProgress(R.string.processing)
        val paperMeasurementUnit = itemList[position]
        val userPrefs = userPrefs()
        // A member_id of 0 is treated as missing.
        val memberId = userPrefs.getPrefInt("member_id")
        Analytics.logEvent("Changed unit filter", pairToMap(
                "paper_measure_unit" to paperMeasurementUnit.nameLowerCase
        ))

        // Only logged-in users need a member id; logged-out users go straight to submitUnitFilter,
        // which then saves the choice locally only.
        if (memberId == 0 && isLoggedIn()) {
            // No member id stored yet: obtain one first, then submit
            lifecycleActivity.showAlert(refresh = true, onFailure = {
                activityOf()?.hideProgress()
                showError()
            }) { result, _ ->
                val memberId2 = userPrefs.getPrefInt("member_id")
                // member_id is read again after showAlert reports back; if it is still 0, the user
                // is offered a support contact with the HTTP result attached.
                if (memberId2 != 0)
                    submitUnitFilter(paperMeasurementUnit, memberId2, userPrefs)
                else {
                    activityOf()?.hideProgress()
                    lifecycleActivity?.contactSupport("missing_member_id") {
                        lifecycleActivity?.sendSupportRequest {
                            it.put("reason", "missing_member_id")
                            // The body is sent as a JSONObject when it is one, otherwise as its
                            // string form, or as null when there is no body.
                            it.put("http_result", result.body.let { body -> body as? JSONObject ?: body?.toString() })
                        }
                    }
                }
            }
        } else {
            // memberId can be 0 here only when logged out, and in that case submitUnitFilter does
            // not use it.
            submitUnitFilter(paperMeasurementUnit, memberId, userPrefs)
        }
    }

    fun submitUnitFilter(paperMeasurementUnit: UnitFilter, memberId: Int, userPrefs: SharedPreferences) {
        if (isLoggedIn()) {
            // The path uses company 1 when isBrand is true and companyId() otherwise, so member 42
            // in company 7 gives brand/companies/7/memberships/42.
            FirestarterK<JSONObject>(
                    lifecycleActivity?.lifecycleScope,
                    "brand/companies/${if (isBrand) 1 else companyId()}/memberships/$memberId",
                    JSONObject().put("paper_measure_unit", paperMeasurementUnit.nameLowerCase).toJsonRequestBody(),
                    ApiConfig.baseUrl,
                    method = MethodType.PATCH
            ) {
                activityOf()?.hideProgress()
                // A null body counts as failure: only showError runs, and the local choice stays
                // unchanged.
                if (it.body != null)
                    applyUnitFilter(paperMeasurementUnit, userPrefs)
                else
                    showError()
            }
        } else {
            applyUnitFilter(paperMeasurementUnit, userPrefs)
        }
    }

    /**
     * The choice is stored in Cache and under paper_measure_unit before either event is posted,
     * and the dialog is dismissed last.
     */
    fun applyUnitFilter(unitFilter: UnitFilter, units: SharedPreferences) {
        Cache.unitFilter = unitFilter
        units.putPrefString("paper_measure_unit", unitFilter.nameLowerCase)
        Event("cmdUnitFilterSelected", unitFilter).postDelayed(0L)
        Event("cmdNotifyFormatsChanged").postDelayed(0L)
        dismiss()
    }

    companion object {
        const val defaultIndex = 0
    }
}
