/*
 * Header view that builds its own layout after XML inflation, fills it from the current company
 * and then moves its content below the status bar. onFinishInflate binds the three child views,
 * calls setWorkspace, records their starting height and top margins, and then registers an insets
 * callback. That callback always adds the top inset to the recorded values. The lateinit fields
 * are set only in onFinishInflate, so setWorkspace, setTitle and setBackgroundColor must not be
 * called before it.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.getCurrentCompany
import com.dorderio.app.utilities.showCompanyLogoDefault
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.getViewAccentOrCustomColor
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.presentations.R

class CustomizationHeaderFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    lateinit var vBackgroundColor: View
    lateinit var ivLogo: ImageView
    lateinit var tvTitle: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.customization_header, this)

        vBackgroundColor = findViewById(R.id.vAccentColor)
        ivLogo = findViewById(R.id.ivLogo)
        tvTitle = findViewById(R.id.tvIndustryName)

        setWorkspace(getCurrentCompany())

        // These are read once, before the callback is registered, so every inset pass starts from
        // the layout values and not from already shifted ones: a height of 120 with a 24 inset
        // becomes 144, and a second pass with the same inset still gives 144.
        val originalBackgroundColorHeight = vBackgroundColor.layoutParams.height
        val originalLogoMargin = (ivLogo.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        val originalTitleMargin = (tvTitle.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        // Shift the header content down by the top system window inset
        setOnApplyWindowInsets { insets ->
            val statusBarHeight = insets.systemWindowInsetTop

            vBackgroundColor.layoutParams.height = originalBackgroundColorHeight + statusBarHeight

            (ivLogo.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                originalLogoMargin + statusBarHeight

            (tvTitle.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                originalTitleMargin + statusBarHeight

            // Layout params were changed in place, so a new layout pass is needed for the new
            // sizes to show.
            requestLayout()
        }
    }

    /**
     * The color goes to the accent strip, not to the frame itself; setWorkspace relies on this
     * override.
     */
    override fun setBackgroundColor(color: Int) = vBackgroundColor.setBackgroundColor(color)

    fun setTitle(text: String) {
        tvTitle.text = text
    }

    /**
     * The accent color falls back to getViewAccentOrCustomColor when the company has none. The
     * title uses an explicit title first. Next, with a business parent, it uses the parent name
     * plus the workspace string, with a space between them on a landscape non-tablet activity and
     * a newline otherwise, including when no toolbar activity is found. Last, it uses the company
     * name.
     */
    fun setWorkspace(workspace: Company, title: String? = null) {
        setBackgroundColor(workspace.accentColor ?: getViewAccentOrCustomColor())

        setTitle(
            title
                ?: workspace.businessParent?.let { "${it.name}${(context.getToolbarActivity()?.let { activity -> activity.isLandscape && !activity.isTablet } == true).let { if (it) " " else "\n" }}${getTextResource(R.string.workspace)}" }
                ?: workspace.name
        )

        ivLogo.showCompanyLogoDefault(workspace, 1)
    }

}
