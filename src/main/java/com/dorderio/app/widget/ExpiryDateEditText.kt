/*
 * Stripe expiry date field that passes its background drawable through roundCutOut when
 * findTextInputLayout finds an enclosing layout, so the field's background fits that layout;
 * otherwise it uses the drawable unchanged.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.dorderio.core.util.findTextInputLayout
import androidx.appcompat.R
import com.google.android.material.textfield.roundCutOut

class ExpiryDateEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = R.attr.editTextStyle
) : com.stripe.android.view.ExpiryDateEditText(context, attrs, defStyle) {
    override fun setBackground(background: Drawable?) {
        super.setBackground(findTextInputLayout()?.roundCutOut(background) ?: background)
    }
}
