package com.dorderio.app.utilities.test

/**
 * Test keys of the scheduler screen; each key is the object path, e.g. "scheduler.button".
 */
object scheduler {
    object button {
        object addDayAndHour : TestKey()
        object addSocialAccount : TestKey()
        object applyChanges : TestKey()
        object clearCaption : TestKey()
        object schedulePost : TestKey()
    }
    object cell {
        object delete : TestKey()
    }
    object socialAccountList : TestKey()
    object textField {
        object board : TestKey()
        object caption : TestKey()
        object link : TestKey()
        object text : TestKey()
    }
    object timeList : TestKey()
}
