package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * What can be done with a project (PROJECT_OPTIONS, the editor's page order) or with a scheduled
 * post (SCHEDULED_POST_OPTIONS). A project action is offered where its [condition] holds for the
 * project, the team's restrictions and whether the options are opened from the editor; a post
 * action where its [postCondition] holds for the post. Project actions never apply to posts and
 * post actions never to projects.
 *
 * [inEditor] / [inProjectOptions]: the action already has its own control there (the editor's
 * page order buttons, the editor itself), so the options list leaves it out.
 */
enum class Action(
    @StringRes override val titleId: Int,
    @DrawableRes override val iconId: Int,
    val condition: (Project, JSONObject?, Boolean) -> Boolean,
    val postCondition: (ScheduledPost) -> Boolean = ActionNotForPosts,
    private val inEditor: Boolean = false,
    private val inProjectOptions: Boolean = false
) : RecyclerItem {
    EDIT(R.string.edit, R.drawable.ic_edit_24dp, ActionEditCondition, inEditor = true),
    IMPORT(R.string.import_pdf, R.drawable.ic_import_file_24dp, ActionImportCondition, inEditor = true),
    VIEW(R.string.view, R.drawable.ic_launch_24dp, ActionViewCondition),
    VIEW_ANNOTATE_SIGN(R.string.view_annotate_sign, R.drawable.ic_picture_as_pdf_24dp, ActionViewAnnotateSignCondition),
    CHANGE_TEMPLATE(R.string.change_template, R.drawable.ic_templates_24dp, ActionChangeTemplateCondition, inEditor = true, inProjectOptions = true),
    RESIZE(R.string.resize, R.drawable.ic_aspect_ratio_24dp, ActionResizeCondition, inEditor = true, inProjectOptions = true),
    CONVERT(R.string.convert, R.drawable.ic_sync_24dp, ActionConvertCondition),
    MERGE(R.string.merge_pdfs, R.drawable.ic_call_merge_24dp, ActionMergeCondition),
    SPLIT(R.string.split_pdf, R.drawable.ic_call_split_24dp, ActionSplitCondition),
    EXPORT(R.string.export, R.drawable.ic_exit_to_app_24dp, ActionExportCondition),
    PRINT(R.string.print, R.drawable.ic_print_24dp, ActionPrintCondition),
    ORDER_PRINT(R.string.order_print, R.drawable.ic_print_24dp, ActionOrderPrintCondition),
    DOWNLOAD(R.string.download, R.drawable.ic_file_download_24dp, ActionDownloadCondition),
    SHARE(R.string.share, R.drawable.ic_share_24dp, ActionShareCondition),
    SCHEDULE(R.string.schedule_post, R.drawable.ic_schedule_24dp, ActionScheduleCondition),
    DUPLICATE(R.string.duplicate, R.drawable.ic_content_copy_24dp, ActionDuplicateCondition),
    TEAM_UP(R.string.team_up, R.drawable.ic_group_add_24dp, ActionTeamUpCondition),
    SETTINGS(R.string.settings, R.drawable.ic_settings_24dp, ActionSettingsCondition),
    DELETE(R.string.delete, R.drawable.ic_delete_24dp, ActionDeleteCondition),
    ARCHIVE(R.string.archive, R.drawable.ic_archive_24dp, ActionArchiveCondition),

    EDIT_POST(R.string.edit_post, R.drawable.ic_edit_24dp, ActionEditPostNotForProjects, ActionEditPostCondition),
    DUPLICATE_POST(R.string.duplicate_post, R.drawable.ic_content_copy_24dp, ActionDuplicatePostNotForProjects, ActionDuplicatePostCondition),
    POST_NOW(R.string.post_now, R.drawable.ic_send_24dp, ActionPostNowNotForProjects, ActionPostNowCondition),
    DELETE_POST(R.string.delete_post, R.drawable.ic_delete_24dp, ActionDeletePostNotForProjects, ActionDeletePostCondition);

    override val title: String? get() = null

    override val icon: Drawable? get() = null

    override val contentDescription: String? get() = name

    /** The editor already offers this action with its own control. */
    fun isAvailableInEditor() = inEditor

    /** The project list already offers this action with its own control. */
    fun isAvailableInProjectOptions() = inProjectOptions

    /** The project condition, as a function value. */
    fun predicate() = condition

    fun check(project: Project, restrictions: JSONObject?, inEditor: Boolean) =
        condition(project, restrictions, inEditor)

    fun isAvailable(post: ScheduledPost) = postCondition(post)
}
