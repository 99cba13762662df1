/*
 * Shows a core TextView inside Compose and configures it once, in the AndroidView factory, from a
 * string resource or a plain string and from TextParams. Because there is no update block, key
 * recreates the view whenever any of these inputs change.
 */
package com.dorderio.app.ui.compose.components

import android.util.TypedValue
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.TextViewCompat
import com.dorderio.core.view.TextView

@Composable
fun CoreText(
    modifier: Modifier = Modifier,
    @StringRes textId: Int? = null,
    text: String? = null,
    params: TextParams
) {
    // Recreate the view whenever the text or params change
    key(textId, text, params) {
        AndroidView(
            factory = { context ->
                (params.defStyleAttr?.let { TextView(context, null, it) } ?: TextView(context))
                    .apply {
                        // textId takes priority over text. If both are null, the text is set to
                        // null.
                        if (textId != null) {
                            this.setText(textId)
                        } else {
                            this.text = text
                        }

                        // The appearance is applied before textColor and textSizeSp, so those
                        // explicit values override it.
                        params.appearanceRes?.let { TextViewCompat.setTextAppearance(this, it) }
                        params.textColor?.let { setTextColor(it) }
                        params.maxLines?.let {
                            maxLines = it
                            // A limit of one line also fixes the view's height to exactly one
                            // line.
                            if (it == 1) {
                                setLines(1)
                            }
                        }

                        gravity = params.gravity
                        params.textSizeSp?.let {
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
                        }

                        with(params) {
                            // Auto-size turns on when both bounds are given, or when textSizeSp
                            // and at least one bound are given. A missing bound falls back to
                            // textSizeSp. For example, textSizeSp 14 with maxTextSizeSp 20 gives a
                            // range of 14 to 20 sp in steps of 1 sp.
                            if (
                                (minTextSizeSp != null && maxTextSizeSp != null) ||
                                (textSizeSp != null && (minTextSizeSp != null || maxTextSizeSp != null))
                            ) {
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                    this@apply,
                                    minTextSizeSp ?: textSizeSp!!,
                                    maxTextSizeSp ?: textSizeSp!!,
                                    1,
                                    TypedValue.COMPLEX_UNIT_SP
                                )
                            }
                        }
                    }
            },
            modifier = modifier
        )
    }
}
