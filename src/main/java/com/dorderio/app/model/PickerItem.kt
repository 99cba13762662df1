package com.dorderio.app.model

import com.dorderio.core.fragment.RecyclerItem

/** An entry of a picker list that stands for an app: [packageName] names the app it opens. */
interface PickerItem : RecyclerItem {
    val packageName: String
}
