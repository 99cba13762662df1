package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.presentations.R

/** Shows the app's own full logo (the company logo goes in its own view, see showCompanyLogoOrDefault). */
fun ImageView.showAppLogo() = setImageResource(R.drawable.app_logo_full)
