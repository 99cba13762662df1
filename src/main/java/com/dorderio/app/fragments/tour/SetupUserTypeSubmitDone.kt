/*
 * Success callback after a user type is saved. It tracks the choice, marks the SETUP_START
 * incentive as available, then opens the projects dialog for PERSONAL and the business dialog for
 * any other type.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.EventSubscriber
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.nameLowercase

class SetupUserTypeSubmitDone(val selection: UserType,
                           val outer: SetupUserTypeDialog) : () -> Unit {
    override fun invoke() {
        Analytics.track("dorderio_general_use", mapOf("value" to selection.nameLowercase))
        EventSubscriber.SetupStateHelper.markIncentiveAsAvailable(Incentive.SETUP_START)

        outer.showDialog(
            if (selection == UserType.PERSONAL) DialogScreen.SETUP_PROJECTS else DialogScreen.SETUP_BUSINESS,
            false
        )
    }
}
