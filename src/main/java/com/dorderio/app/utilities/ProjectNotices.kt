package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.presentations.R

/** Tells the user the design is gone from their projects (a deletion that needed no server call). */
fun Activity.notifyDeleted() = showToast(R.string.design_deleted)
