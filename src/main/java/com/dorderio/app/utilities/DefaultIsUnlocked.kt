/*
 * Unlock check: in the company flow it requires no subscription date and an unexpired company;
 * otherwise it requires video-feature access.
 */
package com.dorderio.app.utilities

val defaultIsUnlocked = {
    if (isInCompanyFlow)
        !hasCompanySubscriptionDate && !isCompanyExpired()
    else
        canUseVideoFeatures
}
