// Stands in for Anko's AppCompat dialog factory (org.jetbrains.anko.appcompat.v7.Appcompat): builders
// that make androidx.appcompat AlertDialogs.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

object Appcompat : (Context) -> AlertBuilder<AlertDialog> {
    override fun invoke(context: Context): AlertBuilder<AlertDialog> = AppcompatAlertBuilder(context)
}

/** Fills an [AlertDialog.Builder] as the app sets each part; the values set can be read back. */
internal class AppcompatAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Anko's builder gives these properties no getter, so reading one throws. Here each setter
     * also keeps its value, so the title, the message, their resource ids, the custom view and the
     * icon read back what was last set, or null or 0 before any set.
     */
    override var title: CharSequence? = null
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override var titleResource: Int = 0
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override var message: CharSequence? = null
        set(value) {
            field = value
            builder.setMessage(value)
        }

    override var messageResource: Int = 0
        set(value) {
            field = value
            builder.setMessage(value)
        }

    override var customView: View? = null
        set(value) {
            field = value
            builder.setView(value)
        }

    override var icon: Drawable? = null
        set(value) {
            field = value
            builder.setIcon(value)
        }

    override var hasPositiveButton = false

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
        hasPositiveButton = true
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
        hasPositiveButton = true
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralPressed(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        neutralButton(buttonTextResource, onClicked)

    override fun <T> items(items: List<T>, onItemSelected: (dialog: DialogInterface, item: T, index: Int) -> Unit) {
        // Anko labels each item by toString(), while here a CharSequence item is passed as it is
        // and keeps its styling.
        val labels = Array<CharSequence>(items.size) { i -> items[i] as? CharSequence ?: items[i].toString() }
        builder.setItems(labels) { dialog, which -> onItemSelected(dialog, items[which], which) }
    }

    override fun show(): AlertDialog = builder.show()
}
