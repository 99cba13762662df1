package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

open class EditorElement {

    /**
     * Gson needs these subclasses to keep the generic type for deserialization.
     */
    class ListTypeToken : TypeToken<List<Licenseable.ImageVersion>>()

    class ElementTypeToken : TypeToken<ThumbState>()

}
