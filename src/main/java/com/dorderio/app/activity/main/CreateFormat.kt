/*
 * Builds a custom layout format from a size, unit and name and saves it. It clones the first
 * stored format of matching size when there is one. The new format goes to the front of the saved
 * custom list and of the "CUSTOM_FORMATS" order. It then updates the repository's format sections
 * and returns the format after posting a "cmdAddCustomFormat" event on the main dispatcher.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.CUSTOM_FORMATS_FILTER
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.createCustomFormatsGroup
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.utilities.getFormatOrderPrefs as getFormatOrder
import com.dorderio.app.utilities.getFormatsMatchingSize
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import java.util.UUID

suspend fun FormatCreator.createFormat(size: Size, unit: String, name: String): LayoutFormat {
    val similarFormat = getFormatsMatchingSize(size, unit).firstOrNull()
    // Cloning lets the matching format's other properties carry over. Either way, the id is
    // replaced with a random UUID below.
    val f = similarFormat?.clone() ?: LayoutFormat().apply { id = "custom_size_fake_id" }

    f.width = size.currentWidth
    f.height = size.currentHeight
    f.unit = unit
    f.id = UUID.randomUUID().toString()
    f.title = name
    f.width = size.currentWidth
    f.height = size.currentHeight
    f.unit = unit
    f.isCustom = true

    Analytics.logEvent("Added custom format", mapOf("size" to "${f.width}x${f.height}${unit}"))

    val newCustomFormats = getCustomFormats(true).toMutableList()
    newCustomFormats.add(0, f)
    saveCustomFormats(newCustomFormats)

    val customOrder = getFormatOrder("CUSTOM_FORMATS")
    customOrder.add(0, f.id)
    saveFormatOrder("CUSTOM_FORMATS", customOrder)

    // A list of one means this is the first custom format, so a new custom section is built and
    // put first. The top-level order gets "CUSTOM_FORMATS" prepended only if that order is not
    // empty, and the event flag is true.
    if (newCustomFormats.size == 1) {
        var a = getFormatOrder("")

        if (a.isNotEmpty()) {
            a.add(0, "CUSTOM_FORMATS")
            saveFormatOrder("", a)
        }

        val seCustomFormats = newCustomFormats.createCustomFormatsGroup()
        val sFormatsAll = formatsRepository.getCurrentFormatSections().toMutableList()

        sFormatsAll.add(0, seCustomFormats)
        formatsRepository.saveFormatSectionsDefault(sFormatsAll)
        withContext(mainDispatcher) { Event("cmdAddCustomFormat", null, activity?.hashCode() ?: 0, obj = f, flag = true).postDelayed(0L) }
    } else {
        // A custom section already exists, so only its format list is replaced. The flag is false.
        val sFormatsAll = formatsRepository.getCurrentFormatSections()
        sFormatsAll.firstOrNull(CUSTOM_FORMATS_FILTER)?.formats = newCustomFormats

        formatsRepository.saveFormatSectionsDefault(sFormatsAll)
        withContext(mainDispatcher) { Event("cmdAddCustomFormat", null, activity?.hashCode() ?: 0, obj = f, flag = false).postDelayed(0L) }
    }

    return f
}
