package com.dorderio.app.model

/**
 * What an upgrade offer screen sells, with the reason the upgrade screen is opened under (see
 * openUpgradeToPromotions). UnlockSchedulerActivity offers the business plan for scheduling posts.
 */
enum class Item(val reason: String) {
    UPGRADE_TO_BUSINESS("Schedule post")
}
