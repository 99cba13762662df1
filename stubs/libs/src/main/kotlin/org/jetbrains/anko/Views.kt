// Stands in for Anko's view helpers (org.jetbrains.anko.find / findOptional and the textResource,
// imageResource, textColor and backgroundColor properties).
package org.jetbrains.anko

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** The view with this id; throws when there is none. */
inline fun <reified T : View> View.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id in ${this.javaClass.name}")

/** The view with this id; throws when there is none. */
inline fun <reified T : View> Activity.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id in ${this.javaClass.name}")

/** The view with this id, or null when there is none or it is not a [T]. */
inline fun <reified T : View> Activity.findOptional(id: Int): T? = findViewById<View>(id) as? T

/** Sets the text from a string resource; the resource id can't be read back from the view. */
var TextView.textResource: Int
    get() = throw UnsupportedOperationException("A TextView's text resource can't be read")
    set(value) = setText(value)

/** Sets the image from a drawable resource; the resource id can't be read back from the view. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("An ImageView's image resource can't be read")
    set(value) = setImageResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** The colour of a plain colour background (0 for any other background). */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)
