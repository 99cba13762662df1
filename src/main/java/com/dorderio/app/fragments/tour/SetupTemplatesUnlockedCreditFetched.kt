/*
 * Callback that takes the fetched free credit limit. With a limit and available incentives it
 * shows the credits right away. With a limit but no incentives it refreshes the account first,
 * then shows the credits if that succeeds or runs a connection check that shows an error. A null
 * limit shows the error only while Logger2.isAlive(outer) holds.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.fragments.tour.EventSubscriber
import com.dorderio.app.utilities.refreshUserAccount
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.checkConnection

class SetupTemplatesUnlockedCreditFetched(val outer: SetupTemplatesUnlocked) : (Int?) -> Unit {
    override fun invoke(freeCreditLimit: Int?) {
            if (freeCreditLimit != null && EventSubscriber.SetupStateHelper.availableIncentives().isNotEmpty()) {
                outer.showFreeCredits(freeCreditLimit)
            } else if (freeCreditLimit != null) {
                outer.activity?.run {
                    refreshUserAccount {
                        if (it) {
                            outer.showFreeCredits(freeCreditLimit)
                        } else {
                            outer.checkConnection(SetupTemplatesUnlockedShowError(outer))
                        }
                    }
                }
            } else if (Logger2.isAlive(outer)) {
                outer.checkConnection(SetupTemplatesUnlockedShowError(outer))
            }
    }
}
