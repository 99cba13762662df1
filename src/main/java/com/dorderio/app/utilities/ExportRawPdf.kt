/*
 * Shows a bottom-sheet dialog that exports a project's pages as a raw PDF, with switches for
 * flattening annotations, redactions and forms and for removing or setting a password. onCreate
 * reads the project and page list from the arguments. initContent wires the views and, for raw PDF
 * projects in the PDF flavor, posts a request whose reply arrives in onEventMainThread and may
 * replace the project and its pages. Every button ends in export, which reads the switch states,
 * passes them to the toolbar activity and closes the dialog.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.test.export
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.sourceName
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.view.Button
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R

class ExportRawPdf : DialogScreenFragment() {
    private val exportTitle = "Export raw PDF"
    override val dialogType = DialogScreenFragment.Type.SHEET
    override val layoutRes = R.layout.dialog_export_raw_pdf
    override val screenName get() = exportTitle
    private lateinit var project: Project
    private lateinit var pages: List<Int>
    private var analyticsName = "export"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the default "export" when no source name is available; the name is used only when
        // logging the export.
        analyticsName = sourceName() ?: analyticsName

        project = requireArguments().getProject() ?: Project()
        // Without an explicit page list, all pages are selected; for example, a project with 3
        // pages gives [0, 1, 2].
        pages = requireArguments().getIntegerArrayList("item") ?: project.pages.indices.toList()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        export.button.save.set(v<Button>(ViewIds.bSave))
        export.button.share.set(v<Button>(ViewIds.bShare))
        export.button.export.set(v<Button>(ViewIds.bExport))
        export.switch_.applyAnnotations.set(v<Switch>(ViewIds.sFlattenAnnotations))
        export.switch_.applyRedactions.set(v<Switch>(ViewIds.sApplyRedactions))
        export.switch_.submitForms.set(v<Switch>(ViewIds.sSubmitForms))
        export.switch_.removePassword.set(v<Switch>(ViewIds.sRemovePassword))
        export.switch_.setPassword.set(v<Switch>(ViewIds.sSetPassword))

        // Removing and setting a password exclude each other
        v<Switch>(ViewIds.sRemovePassword).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) v<Switch>(ViewIds.sSetPassword).isChecked = false
        }
        v<Switch>(ViewIds.sSetPassword).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) v<Switch>(ViewIds.sRemovePassword).isChecked = false
        }

        v<Button>(ViewIds.bSave).setOnClickListener {
            export(ExportFlow.DOWNLOAD)
        }

        v<Button>(ViewIds.bShare).setOnClickListener {
            export(ExportFlow.SHARE)
        }

        v<Button>(ViewIds.bExport).setOnClickListener {
            export(ExportFlow.DOWNLOAD)
        }

        // The request carries this fragment's hash code so that onEventMainThread can pick out its
        // own reply.
        if (project.isRawPdf && isPdfFlavor) {
            Event("cmdRequestOpenedPdf", value = hashCode(), project = project)
                .postDelayed(0L)
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdGotOpenedPdf" -> {
                if (event.project == project && event.value == hashCode()) {
                    val updated = event.project
                        ?: return

                    val activity = activity
                        ?: return

                    updated.fillPages(activity, false) {
                        if (it != null) {
                            project = it

                            // Replaces the page list only when none was passed in and none was
                            // known before, so a caller's selection is never overwritten.
                            if (pages.isEmpty() && arguments?.getIntegerArrayList("item") == null)
                                pages = it.pages.indices.toList()
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the view up in the created layout, so it throws if called before the view exists; the
     * cast to T is unchecked.
     */
    private fun <T : View> v(id: Int): T = requireView().findViewById(id)

    fun export(flow: ExportFlow) {
        // With no pages, nothing is logged or exported and the dialog stays open.
        if (pages.isEmpty()) return

        flow.logExport(analyticsName)

        if (isAttached()) {
            // When remove is checked, setPassword is true and newPassword is null. When set is
            // checked, setPassword is true and newPassword is the typed text. When neither is
            // checked, both are false and null.
            toolbarActivity()?.exportRawPdf(
                project,
                pages,
                null,
                share = flow == ExportFlow.SHARE,
                newPassword = if (v<Switch>(ViewIds.sRemovePassword).isChecked || !v<Switch>(ViewIds.sSetPassword).isChecked) null else v<TextInputEditText>(ViewIds.etPassword).text.toString(),
                setPassword = v<Switch>(ViewIds.sRemovePassword).isChecked || v<Switch>(ViewIds.sSetPassword).isChecked,
                flattenAnnotations = v<Switch>(ViewIds.sFlattenAnnotations).isChecked,
                flattenRedactions = v<Switch>(ViewIds.sApplyRedactions).isChecked,
                flattenForms = v<Switch>(ViewIds.sSubmitForms).isChecked
            )
        }

        // Dismisses even when the fragment was detached and no export ran.
        dismiss()
    }
}
