/*
 * Dialog click handler that ignores the dialog and starts EditProfileActivity from the stored
 * context through Anko's internal start helper.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import com.dorderio.app.activity.main.EditProfileActivity
import org.jetbrains.anko.internals.AnkoInternals
import kotlin.jvm.internal.Lambda

internal class EmailNotificationsGoToProfile(private val context: Context) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AnkoInternals.internalStartActivity(context, EditProfileActivity::class.java)
    }
}
