package com.dorderio.app.utilities.test

/**
 * Test keys of the upgrade screen; each key is the object path, e.g. "upgrade.button".
 */
object upgrade {
    object button {
        object buy : TestKey()
        object learnMore : TestKey()
        object retry : TestKey()
        object seePricing : TestKey()
        object skip : TestKey()
        object upgrade : TestKey()
        object upgradeMonthly : TestKey()
        object upgradeYearly : TestKey()
    }
    object dropDown {
        object paymentMethod : TestKey()
    }
}
