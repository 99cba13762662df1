/*
 * Exposes the model property of a licenseable as a mutable property reference, whose get, invoke
 * and set read or write receiver.model directly.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable
import kotlin.reflect.KMutableProperty1

// The remaining property metadata comes from the referenced model property
internal class LicensePaymentOnPaidUpsoldModels2(
) : KMutableProperty1<com.dorderio.app.model.Licenseable, String?> by Licenseable::model {
    override operator fun get(receiver: Licenseable): String? = receiver.model
    override fun invoke(licenseable: Licenseable): String? = licenseable.model
    override operator fun set(receiver: Licenseable, value: String?) {
        receiver.model = value
    }
}
