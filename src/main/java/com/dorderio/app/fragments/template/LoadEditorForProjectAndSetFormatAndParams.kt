/*
 * Builds and launches the design editor for a chosen template. It resolves a preview URL, an
 * optional blank canvas size and, when creating from a restricted template, JSON copies of that
 * item and its format. It packs these with the template arguments and project, folder and script
 * values into intent extras. For the add-page and change-template flows, the existing editor is
 * brought forward and the picker finishes with RESULT_OK through a callback. Otherwise, a
 * destroy-editor event is posted and a new editor starts, with or without a result.
 */
package com.dorderio.app.fragments.template

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.StockTemplate
import com.dorderio.app.model.Template
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toolbarActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.intentFor

suspend fun TemplateActions.loadEditorForProjectAndSetFormatAndParams(
    previewOverrideUrl: String?,
    itemView: View?,
    position: Int,
    item: Template,
    usingCredit: Boolean,
    startAtPage: Int?,
    restrictedItem: RestrictedTemplate?,
    format: LayoutFormat?,
    project: Project?,
    blankTemplateOrGrid: Boolean,
    projectId: String?,
    folderId: Long,
    editorUrl: String?,
    jsString: Ref.ObjectRef<String>,
    skipViewer: Boolean
) {
    // The item view is captured for a preview only when no override URL was given.
    val previewUri = if (previewOverrideUrl == null && itemView != null) getPreviewUri(itemView, position, item) else null

    // The preview URL is chosen in this order: override, captured view, restricted-template page,
    // then stock preview. startAtPage is 1-based, so page 3 reads pages[2]. A template that is
    // neither restricted nor stock yields null here.
    val previewUrl = previewOverrideUrl ?: previewUri?.toString() ?:
        if ((usingCredit && startAtPage != null || isInEditor) && restrictedItem != null) {
            // Without a start page, the page index is the item's position among the non-restricted items
            restrictedItem.pages[startAtPage?.let { it - 1 } ?: (position - items.subList(0, position).count { it !is RestrictedTemplate })]
                .previewUrl(restrictedItem, format, project)
        } else {
            (item as? StockTemplate)?.previewUrl(format, project)
        }

    // A blank size is set only for a stock template flagged as blank or grid that has a format.
    val blankSize = if (item is StockTemplate && blankTemplateOrGrid && format != null)
        Size(format.width, format.height)
    else
        null

    // The item and format JSON copies are sent only when creating without credit outside the
    // generated-templates screen.
    val editedItemJO =
        if (!usingCredit && fragment.screen != Screen.GENERATED_TEMPLATES &&
            flow == PickTemplateFlow.CREATE && restrictedItem != null
        )
            restrictedItem.toJson()
        else
            null

    val editedFormatJO =
        if (!usingCredit && restrictedItem != null && fragment.screen != Screen.GENERATED_TEMPLATES &&
            flow == PickTemplateFlow.CREATE && format != null
        )
            format.toJson()
        else
            null

    // When no start page is given, the editor opens at page 1.
    val targetPageIndex = startAtPage ?: 1
    val arguments = getTemplateArguments(item, targetPageIndex, editedFormatJO, editedItemJO)
    // The transition name is the source name and position, for example "<source>_4" at position 4.
    val transitionName = "${getSourceName()}_$position"

    val params = arrayOf(
        *arguments.toPairs(),
        "argProjectId" to (projectId ?: project?.encodedId),
        "argFolderId" to folderId,
        "argUrlString" to editorUrl,
        "argPreviewUrl" to previewUrl,
        "argPreviewBlankSize" to blankSize?.toJson(),
        "argTransitionName" to transitionName,
        "argOnEditorLoadedJsStringToRun" to jsString.element,
        "argCreatedFromTemplate" to !skipViewer,
        "argKeepPageOrderOpen" to (
                !isRestricted && blankSize != null && flow == PickTemplateFlow.EDITOR_ADD_PAGE
                ),
        "argReopenAppOnFinish" to (projectId != null)
    )

    // If the fragment has no activity, nothing is started.
    val created = fragment.activity?.intentFor<DesignEditorActivity>(*params) ?: return

    // The flags reuse an existing editor instance instead of stacking another one on top of it.
    if (flow == PickTemplateFlow.EDITOR_ADD_PAGE || flow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
        fragment.toolbarActivity?.let { activity ->
            activity.startScreen(
                created.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                editorResultCallback(activity)
            )
        }
    } else {
        Event("cmdDestroyEditor").postDelayed(0L)

        // When skipViewer is true, the editor starts with no result expected; otherwise it starts
        // for a result with request code 9100.
        if (skipViewer)
            fragment.startActivity(created, null)
        else
            fragment.startActivityForResult(created, 9100, null)
    }
}

/** Ends the picker [activity] with RESULT_OK once the editor it brought to the front has started. */
private fun editorResultCallback(activity: Activity): () -> Unit = {
    activity.setResult(Activity.RESULT_OK)
    activity.finish()
}
