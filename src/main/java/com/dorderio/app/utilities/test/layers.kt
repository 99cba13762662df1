/*
 * Holds the layers screen's test keys as nested singletons reached by qualified path. None of the
 * grouping objects is a key itself, so only the leaves are TestKeys.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the layers screen; each key is the object path, e.g. "layers.cell".
 */
object layers {
    object cell {
        object checkBox {
            object select : TestKey()
        }
        object textField {
            object text : TestKey()
        }
    }
    object button {
        object all : TestKey()
        object text : TestKey()
        object images : TestKey()
        object other : TestKey()
        object close : TestKey()
        object undo : TestKey()
        object redo : TestKey()
        object previous : TestKey()
        object next : TestKey()
        object replace : TestKey()
        object replaceAll : TestKey()
        object seeAll : TestKey()
        object selectAll : TestKey()
        object selectAllResults : TestKey()
    }
    /**
     * all, text, images and other repeat under button, so layers.button.text and
     * layers.layerList.text are separate keys, as is layers.cell.textField.text.
     */
    object layerList {
        object all : TestKey()
        object text : TestKey()
        object images : TestKey()
        object other : TestKey()
    }
    object textField {
        object search : TestKey()
        object replace : TestKey()
    }
}
