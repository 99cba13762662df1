/*
 * Keeps only media that are paid, not covered by a subscription, and have purchase data.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

object ShoppingCartPaidMediaFilter : (Media) -> Boolean {
    override fun invoke(media: Media) =
        media.paid && !media.includedInSubscription && media.purchaseJson != null
}
