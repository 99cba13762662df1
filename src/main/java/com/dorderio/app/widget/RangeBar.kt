/*
 * Subclasses the material range bar so that every constructor recolours it from its styled
 * attributes. When the current accent from getAccentOrCustomColor differs from the default accent,
 * the connecting line, pin and thumb colours are each replaced by the current accent, keeping the
 * styled alpha, but only where the styled colour matches the default accent.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.graphics.alpha
import com.dorderio.app.R
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.withAlpha

class RangeBar : com.appyvet.materialrangebar.RangeBar {
  constructor(context: Context) : super(context) {
    applyStyledColors(context, null)
  }
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyStyledColors(context, attrs)
  }
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    applyStyledColors(context, attrs)
  }

  /**
   * With no attributes, or equal accents, nothing changes and the library's colours stay. A styled
   * colour matching the default accent at alpha 0x80 becomes the current accent at alpha 0x80; any
   * other styled colour is left as it is.
   */
  fun applyStyledColors(context: Context, attrs: AttributeSet?) {
    val defaultColor = getAccentColor(context)
    val color = context.getAccentOrCustomColor()

    // Styled colours that match the default accent are replaced by the current accent, keeping their alpha
    if (attrs != null && color != defaultColor) {
      val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeBar)

      if (typedArray.hasValue(1)) {
        val styledColor = typedArray.getColor(1, 0)
        if (styledColor.colorsMatch(defaultColor))
          setConnectingLineColor(color.withAlpha(styledColor.alpha))
      }

      if (typedArray.hasValue(7)) {
        val styledColor = typedArray.getColor(7, 0)
        if (styledColor.colorsMatch(defaultColor))
          setPinColor(color.withAlpha(styledColor.alpha))
      }

      if (typedArray.hasValue(21)) {
        val styledColor = typedArray.getColor(21, 0)
        if (styledColor.colorsMatch(defaultColor))
          setThumbColor(color.withAlpha(styledColor.alpha))
      }

      // The typed array is obtained and recycled only inside this branch.
      typedArray.recycle()
    }
  }
}
