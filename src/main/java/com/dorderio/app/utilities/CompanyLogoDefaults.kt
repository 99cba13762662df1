package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company
import com.dorderio.presentations.R

/**
 * Shows [company]'s logo in this view with the logo defaults (view height, the app's full logo while
 * the company has none). [defaultsMask] marks which of showCompanyLogo's arguments take their
 * defaults (the decompiled default-arguments call this form stands for); the defaults are used
 * for all but the company.
 */
@Suppress("UNUSED_PARAMETER")
fun ImageView.showCompanyLogoDefault(company: Company, defaultsMask: Int) =
    showCompanyLogo(false, null, R.drawable.app_logo_full, company)
