/*
 * Matches a purchase record's numeric state by ordinal: PENDING 0, RECEIVED 1, TRIAL 2.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.utilities.PurchaseRecord;

public enum PaymentState {
    PENDING,
    RECEIVED,
    TRIAL;

    public final boolean matches(PurchaseRecord purchase) {
        return purchase.purchaseState == ordinal();
    }
}
