/*
 * Lets the user pick a new page format for one page of a project and opens a resized copy of the
 * design. onCreate reads the project and page number from the intent. It finishes early when the
 * project has no encoded id or no pages, or when the repositories return no formats or no size
 * limits; otherwise it shows the format selection screen. The chosen format comes back as an event
 * and is compared with the page's current format before being passed to openDesignCopyWithSize,
 * with a confirmation dialog first when the sizes match. A result for request code 9100 ends the
 * activity with RESULT_OK.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.getFormatsMatchingSize as matchingFormats
import com.dorderio.app.utilities.openDesignCopyWithSize
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showAlertDialog
import com.dorderio.presentations.R
import javax.inject.Inject
import kotlinx.coroutines.withContext

class ResizeActivity : Hilt_ResizeActivity() {

    /**
     * Set in onCreate before any coroutine or event handler reads it.
     */
    lateinit var project: Project

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * One-based page number: the event handler reads project.pages[currentPage - 1], so page 1 is
     * index 0.
     */
    var currentPage = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Any result for this request code, whatever its resultCode, reports RESULT_OK to the
            // caller and closes.
            9100 -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.resize)

        project = intent.projectFromIntent() ?: Project()
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1)

        launchOnMain(lifecycleScope) {
            if (project.encodedId.isNullOrEmpty()) {
                finish()
                return@launchOnMain
            }

            if (project.pages.isEmpty()) {
                finish()
                return@launchOnMain
            }

            // Both repository reads run on the default dispatcher, off the main thread; if either
            // comes back empty, the activity finishes.
            val redirect = withContext(defaultDispatcher) {
                formatsRepository.readFormatsSections().isEmpty() || sizeRepository.sizeLimits.isEmpty()
            }

            if (!redirect) {
                // Skipped on recreation, when savedInstanceState is non-null, so the screen is not
                // shown a second time.
                if (savedInstanceState == null)
                    with(ContainerActivity) { this@ResizeActivity.showScreen(Screen.FORMAT_SELECTION) }
            } else {
                finish()
            }
        }
    }

    @Suppress("unused")
    override fun onEventMainThread(event: Event) {
        // This command finishes the activity whatever the event's value.
        if (event.command == "cmdEditorCloseAndGo") {
            finish()
            return
        }

        launchOnMain(lifecycleScope) {
            // The format id passed on is 0 for custom or unnamed formats. Otherwise it is the id
            // of the repository format with the same name, or the payload's own id if no name
            // matches.
            fun applyFormat(format: LayoutFormat, unit: String, allFormats: List<LayoutFormat>) {
                this@ResizeActivity.openDesignCopyWithSize(
                    project,
                    currentPage,
                    format.width,
                    format.height,
                    unit,
                    if (format.isCustom || format.name.isEmpty()) 0L else allFormats.find { it.name == format.name }?.formatId ?: format.formatId
                )
            }

            // Only selections whose value equals this instance's hashCode are handled, so events
            // carrying another receiver's value are ignored.
            if (event.command == "cmdFormatSelected" && event.value == hashCode()) {
                val allFormats = formatsRepository.layoutFormats()
                val newFormat = event.payload as LayoutFormat
                val unit = newFormat.unit ?: "px"
                val page = project.pages[currentPage - 1]
                val oldFormatName = page.getFormatName(project, false)
                // The page's current format is looked up by its format name first. If there is no
                // name or no match, it is the first format whose size matches the page's width,
                // height and unit.
                val oldFormat = oldFormatName?.let { fn -> allFormats.firstOrNull { it.name == fn } }
                    ?: matchingFormats(Size(page.width, page.height), page.unit, allFormats).firstOrNull()

                // Uses the defaulted unit, so a payload with a null unit matches an old format in
                // px. If no old format was found, null is compared with the new values.
                if (
                    oldFormat?.width == newFormat.width &&
                    oldFormat?.height == newFormat.height &&
                    oldFormat?.unit == unit
                ) {
                    // When the size is the same, the copy is made only if the user confirms with
                    // Duplicate; Cancel does nothing.
                    showAlertDialog(
                        alertCompat(this@ResizeActivity, R.string.the_design_is_already_of_this_size_etc, null) {
                            positiveButton(R.string.action_duplicate) {
                                applyFormat(newFormat, unit, allFormats)
                            }
                            negativeButton(android.R.string.cancel) { }
                        }
                    )
                } else {
                    applyFormat(newFormat, unit, allFormats)
                }
            }
        }
    }
}
