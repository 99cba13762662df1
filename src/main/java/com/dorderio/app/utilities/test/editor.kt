package com.dorderio.app.utilities.test

/**
 * Test keys of the editor screen; each key is the object path, e.g. "editor.button".
 */
object editor {
    object button {
        object addVideoPart : TestKey()
        object closePicker : TestKey()
        object discard : TestKey()
        object exit : TestKey()
        object expandCollapse : TestKey()
        object help : TestKey()
        object restore : TestKey()
        object save : TestKey()
    }
    object toolMenu : DynamicTestKey() {
        object addNew : TestKey()
        object scrollEnd : TestKey()
        object scrollStart : TestKey()
    }
}
