package com.dorderio.app.utilities.test

/**
 * Test keys of the animations screen; each key is the object path, e.g. "animations.animationList".
 */
object animations {
    object animationList : TestKey()
    object button {
        object animations : TestKey()
        object duration : TestKey()
        object pages : TestKey()
    }
    object checkBox {
        object animateElementsTogether : TestKey()
        object applyToAll : TestKey()
    }
    object slider {
        object inOutDuration : TestKey()
        object pageDuration : TestKey()
    }
    object textField {
        object inOutDuration : TestKey()
        object pageDuration : TestKey()
    }
}
