package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily
import kotlinx.coroutines.CoroutineScope

// Block that reloads the picker's items when refreshing from the network
internal fun refreshCache(picker: FontPicker): suspend CoroutineScope.() -> List<FontFamily> = { picker.getItems() }
