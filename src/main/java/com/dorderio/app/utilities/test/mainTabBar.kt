package com.dorderio.app.utilities.test

/**
 * Test keys of the mainTabBar screen; each key is the object path, e.g. "mainTabBar.button".
 */
object mainTabBar {
    object button {
        object brandKit : TestKey()
        object convert : TestKey()
        object create : TestKey()
        object home : TestKey()
        object images : TestKey()
        object more : TestKey()
        object myProjects : TestKey()
        object quickBooks : TestKey()
        object schedulePost : TestKey()
        object signIn : TestKey()
        object upgrade : TestKey()
    }
}
