package com.dorderio.app.utilities

// State the navigation drawer reads (DrawerItem). Each reads the stored plan state; none grants one.

/** Whether the user can still buy a higher plan in the app: not in a workspace, not on the top plan. */
fun canUpgrade(): Boolean = !isInCompanyFlow && !isProPlusActive

/** Whether the user has bought a plan or unlock that is in force. */
fun hasUpgraded(): Boolean = (isPremium || isProPlusFlag) && !hasAccountHoldOrders

/** In a workspace the assets are shared, so the entry is titled plainly rather than as the user's own. */
fun usesShortAssetsTitle(): Boolean = isInCompanyFlow
