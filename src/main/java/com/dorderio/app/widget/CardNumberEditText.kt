package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.dorderio.core.util.findTextInputLayout
import com.google.android.material.textfield.roundCutOut

/** Automatically finds the parent TextInputLayout (if there is one) and cuts out the shape of
 * its label from the background. */
class CardNumberEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : com.stripe.android.view.CardNumberEditText(context, attrs, defStyleAttr) {

    /**
     * Every background passed in gets the label cut-out when a parent TextInputLayout exists;
     * without one, it is used as given.
     */
    override fun setBackground(background: Drawable?) {
        super.setBackground(findTextInputLayout(this)?.roundCutOut(background) ?: background)
    }
}
