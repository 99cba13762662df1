package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * The app's string resources for classes that hold no context of their own, such as view models.
 */
class ResourceProvider @Inject constructor(@ApplicationContext val context: Context) {

    fun getString(@StringRes id: Int): String = context.getString(id)
}
