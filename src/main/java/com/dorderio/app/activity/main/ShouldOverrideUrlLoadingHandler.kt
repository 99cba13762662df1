/*
 * Acts on a session check made while the editor loads a URL.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Company
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.resetEditorData
import com.dorderio.core.base.runDelayed

internal class ShouldOverrideUrlLoadingHandler(val activity: DesignEditorActivity, val passedInUrl: String) : (Boolean, Company?) -> Unit {
    override fun invoke(hasSession: Boolean, company: Company?) {
        if (hasSession)
            // With a session, the silent reload is run on a later pass with zero delay.
            runDelayed(0L, ReloadEditorSilently(activity, passedInUrl))
        else {
            // Without a session, editor data is reset and the editor destroyed before a silent log
            // out that reports the company access was lost to.
            resetEditorData(activity)
            activity.destroyEditor()

            activity.logOut(LogOutFlow.SILENT, accessLostToCompany = company)
        }
    }
}
