/*
 * Wraps content in MdcTheme, which builds the Compose theme from the Android view theme and
 * applies its text colors and default font family.
 */
package com.dorderio.app.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.google.accompanist.themeadapter.material.MdcTheme

@Composable
fun DorderioTheme(
        isDarkTheme: Boolean = isSystemInDarkTheme(),
        content: @Composable () -> Unit
) {
    MdcTheme(
        setTextColors = true,
        setDefaultFontFamily = true,
        content = content
    )
}
