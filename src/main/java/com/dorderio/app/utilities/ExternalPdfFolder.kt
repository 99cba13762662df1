/*
 * Re-exposes the activity's pdfFolder as a nullable extension property.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import java.io.File

val ToolbarActivity.externalPdfFolder: File?
    get() = pdfFolder
