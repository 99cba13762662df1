/*
 * Defines the onboarding cards as enum constants. Each card has a personal and a business
 * drawable, a title resource, a way to put that title on a TextView, a visibility check and a
 * click action run on a Context. Clicks do one of three things: open a view intent, post a named
 * Event with zero delay, or redirect to a bottom tab through RedirectTarget.TAB. The companion
 * object gives two display orders over the same constants.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canUseAnimation
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.getShutterstockCount
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.isCompanyFlagO
import com.dorderio.app.utilities.isPdfAllowedForCompany
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.microApp
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R

/**
 * By default setTitle writes titleId unchanged and isDisplayed returns true, so a constant that
 * gives neither shows a plain title and is always visible.
 */
enum class GetStartedAction(
    @DrawableRes val imageId: Int,
    @DrawableRes val businessImageId: Int,
    @StringRes val titleId: Int,
    val setTitle: TextView.(Int) -> Unit = { setText(it) },
    val isDisplayed: () -> Boolean = { true },
    val onClick: Context.() -> Unit
) {

    // The click picks one of three link keys. If hasAccountManager is true it uses the enterprise
    // key, else if the company id is not 1 it uses the business key, else the personal key. For
    // example, id 5 with hasAccountManager null gives the business key. If the launch data, its
    // help_center object or that key is absent, the matching hard-coded video link is used
    // instead.
    APP(
        R.drawable.get_started_dorderio,
        R.drawable.get_started_dorderio_business,
        R.string.getting_started_with_s,
        {
            // The title resource is a format string, and the full app name is filled into it.
            setText(getString(it, getTextResource(R.string.app_name_full)))
        },
        onClick = {
            val company = currentCompany
            val enterprise = company.hasAccountManager == true
            val businessVersion = company.id != 1L
            // Prefer the URL from the launch data, else fall back to the built-in video
            val url = Dorderio.launchData?.optJSONObject("help_center")?.optStringNull(
                if (enterprise) "get_started_url_enterprise_android" else if (businessVersion) "get_started_url_business_android" else "get_started_url_android"
            ) ?: if (enterprise) "https://youtu.be/axmitQVi89Y" else if (businessVersion) "https://youtu.be/ndV8B_EvRUY" else "https://youtu.be/f6oCeLkshHk"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    ),

    PROJECT(
        R.drawable.get_started_project,
        R.drawable.get_started_project_business,
        R.string.create_your_first_project,
        onClick = { Event("cmdFabPressed").postDelayed(0L) }
    ),

    ANIMATE(
        R.drawable.banner_animation,
        R.drawable.banner_animation,
        R.string.animate_any_project,
        isDisplayed = {
            canUseAnimation && isCompanyFlagO && (microApp?.showcaseAnimation ?: true)
        },
        onClick = { Event("cmdTryAnimation").postDelayed(0L) }
    ),

    IMAGES(
        R.drawable.get_started_images,
        R.drawable.get_started_images_business,
        R.string.use_millions_of_stock_images,
        {
            // With the stock service enabled, a plural title replaces the plain one. The count is
            // clamped to at least 1, so a count of 0 still selects the singular-style quantity 1
            // rather than a zero form.
            if (isShutterstockEnabled)
                text = getQuantityString(R.plurals.p_use_d_million_stock_images, maxOf(1, getShutterstockCount(false)))
            else
                setText(it)
        },
        { isPdfAllowedForCompany },
        { RedirectTarget.TAB.go(this, BottomTab.IMAGES.name) }
    ),

    ASSETS(
        R.drawable.get_started_library,
        R.drawable.get_started_library_business,
        R.string.populate_your_asset_library,
        onClick = { RedirectTarget.TAB.go(this, "BRAND_ASSETS") },
    ),

    TEAM(
        R.drawable.get_started_collaborate,
        R.drawable.get_started_collaborate_business,
        R.string.collaborate_with_team,
        isDisplayed = { hasFullAccess },
        onClick = { Event("cmdInviteTeam").postDelayed(0L) }
    ),

    SCHEDULE(
        R.drawable.get_started_scheduler_business,
        R.drawable.get_started_scheduler_business,
        R.string.schedule_post,
        isDisplayed = { hasAnyMicroAppAvailable },
        onClick = { RedirectTarget.TAB.go(this, BottomTab.SCHEDULE.name) }
    ),

    REMOVE_BACKGROUND(
        R.drawable.tools_remove_background,
        R.drawable.tools_remove_background_business,
        R.string.remove_image_background,
        isDisplayed = { canUseBackgroundRemoverForPlan && isCompanyFlagO },
        onClick = { Event("cmdStartBackgroundRemoval").postDelayed(0L) }
    ),

    PDF(
        R.drawable.tools_pdf_business,
        R.drawable.tools_pdf_business,
        R.string.fully_edit_pdf_files,
        isDisplayed = { isPresentationsUnlocked },
        onClick = { Event("cmdStartPdfEdit", info = true).postDelayed(0L) }
    );

    // Both lists hold all nine constants once each, so each card can be ordered but none is
    // dropped here; filtering is left to isDisplayed.
    companion object {
        /**
         * Follows declaration order: APP, PROJECT, ANIMATE, IMAGES, ASSETS, TEAM, SCHEDULE,
         * REMOVE_BACKGROUND, PDF.
         */
        val ORDER_PERSONAL = values().toList()
        /**
         * Same as the personal order except TEAM moves up to second place.
         */
        val ORDER_BUSINESS = listOf(
            APP,
            TEAM,
            PROJECT,
            ANIMATE,
            IMAGES,
            ASSETS,
            SCHEDULE,
            REMOVE_BACKGROUND,
            PDF
        )
    }

}
