/*
 * Window insets listener that pads the snackbar's view by the system inset on each edge where its
 * anchor view lines up with the decor view. The anchor and decor bounds are captured at
 * construction, so every inset pass compares against those fixed values. Each padding is set to
 * the inset plus the initial padding, so repeated passes replace the value instead of adding to
 * it.
 */
package com.dorderio.core.activity

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.snackbar.Snackbar
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight

internal class ShowSnackbarInsetsLambda(
    private val snackbarAnchorViewBottom: Int,
    private val decorViewBottom: Int,
    private val snackbar: Snackbar,
    private val initialBottomPadding: Int,
    private val snackBarAnchorViewPosition: IntArray,
    private val decorViewLeft: Int,
    private val initialLeftPadding: Int,
    private val snackbarAnchorView: View,
    private val decorViewRight: Int,

    private val initialRightPadding: Int
):Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        if (snackbarAnchorViewBottom == decorViewBottom)
            setPaddingBottom(insets.systemWindowInsetBottom + initialBottomPadding, snackbar.view)
        if (snackBarAnchorViewPosition[0] == decorViewLeft)
            setPaddingLeft(insets.systemWindowInsetLeft + initialLeftPadding, snackbar.view)
        // The right edge is anchor x plus the anchor's current width; for example, x 0 plus width
        // 1080 matches a decor right of 1080.
        if (snackBarAnchorViewPosition[0] + snackbarAnchorView.width == decorViewRight)
            setPaddingRight(insets.systemWindowInsetRight + initialRightPadding, snackbar.view)
    }
}
