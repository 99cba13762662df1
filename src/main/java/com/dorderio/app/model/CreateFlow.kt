/*
 * Lists the entries of the create picker as RecyclerItems. Each entry pairs a test key, whose text
 * becomes its content description, with icon and title resource ids. Each also has an isDisplayed
 * predicate that reads app flavor, company and admin state each time it is called, so visibility
 * can change at runtime without rebuilding the enum.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.isCompanyFlagO
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isGridsOrWattpadFlavor
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.createPicker
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R

/**
 * When isDorderioFlavor() holds, SOCIAL and PRINT split on microApp?.hasPrintableFormats: true
 * shows only PRINT, false shows only SOCIAL, and a null micro app or null flag shows both.
 * ADD_FOLDER and CREATE_NEW have predicates that return false.
 */
enum class CreateFlow(key: TestKey, override val iconId: Int, override val titleId: Int, val isDisplayed: () -> Boolean = { true }) : RecyclerItem {
    CUSTOM_FORMAT(createPicker.button.customFormat, R.drawable.ic_add_rect_outline_24dp, R.string.custom_format, { !isVideoFlavor() && isCompanyFlagO() && (!hasMicroAppFlavor() || isGridsOrWattpadFlavor() && !isWattpadFlavor()) }),
    SOCIAL(createPicker.button.social, R.drawable.ic_heart_24dp, R.string.campaignmenusocial_posts, { if (isDorderioFlavor()) microApp?.hasPrintableFormats != true else !isPdfFlavor() && !isVideoFlavor() }),
    PRINT(createPicker.button.print, R.drawable.create_print, R.string.print_templates, { if (isDorderioFlavor()) microApp?.hasPrintableFormats != false else !isVideoFlavor() }),
    ADD_PDF(createPicker.button.addPdf, if (isPdfFlavor() && isPdfFlavor()) R.drawable.ic_note_add_24dp else R.drawable.ic_import_file_24dp, if (isPdfFlavor() && isPdfFlavor()) R.string.document else R.string.import_pdf, { isPresentationsUnlocked() }),
    CONVERT(createPicker.button.convert, R.drawable.create_convert, R.string.convert_file, { !isPdfFlavor() && isPresentationsApp() }),
    ADD_FOLDER(createPicker.button.addFolder, R.drawable.create_folder, R.string.add_folder, { false }),
    VIDEO(createPicker.button.video, R.drawable.create_video, R.string.video, { isVideoOrSompFlavor() }),
    CREATE_NEW(createPicker.button.createProject, R.drawable.ic_add_circle_outline_24dp, R.string.create_new, { false }),
    CREATE_TEMPLATE(createPicker.button.createTemplate, R.drawable.ic_grid_plus_24dp, R.string.create_template, { isInCompanyFlow() && isAdmin() });

    override val contentDescription = key.key
    // Only the resource ids carry the icon and title; the drawable and string overrides stay null.
    override val icon: Drawable? = null
    override val title: String? = null

    companion object
}
