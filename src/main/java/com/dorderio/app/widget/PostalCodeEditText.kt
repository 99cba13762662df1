/*
 * Wraps the Stripe postal code field so that, inside a text input layout, each background set on
 * it goes through roundCutOut for that layout, with the original drawable kept when roundCutOut
 * returns null.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.dorderio.core.util.findTextInputLayout
import androidx.appcompat.R
import com.google.android.material.textfield.roundCutOut

class PostalCodeEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = R.attr.editTextStyle) : com.stripe.android.view.PostalCodeEditText(context, attrs, style) {

  override fun setBackground(background: Drawable?) {
    val parentContainer = findTextInputLayout(this)

    super.setBackground(if (parentContainer != null) roundCutOut(parentContainer, background) ?: background else background)
  }
}
