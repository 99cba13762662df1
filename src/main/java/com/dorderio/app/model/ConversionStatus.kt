package com.dorderio.app.model

import androidx.annotation.Keep

/**
 * The state of a file job (download, upload, PDF import, conversion, merge) as it is posted to
 * the screens and the notification: [command] names the event ("cmdPdfImportProgress",
 * "cmdFileDownloadFail" ...), [url] the file or address it is about. It is stored as JSON
 * (Gson, field names as they are) so that a pending status survives a restart.
 */
@Keep
class ConversionStatus(
    val command: String = "",
    val url: String = "",
    val notificationId: Int = 0,
    /** Percent done. */
    val progress: Int = 0,
    /** The job's progress can't be told, so a spinner stands for it. */
    val indeterminate: Boolean = false,
    /** The job is over and its notice can be dismissed. */
    val finished: Boolean = false,
    var message: String = "",
    /** What the user can do next (open, retry, contact ...), null for nothing. */
    var fileAction: FileAction? = null,
    val heading: String? = null,
    val projectId: String? = null,
    /** The paths of the finished files, a JSON list, for [FileAction.OPEN]. */
    val openPathsJson: String? = null,
    /** A shorter text for progress that is shown in place of [message]. */
    val alternateMessage: String? = null,
    /** The address of the file a conversion was made from, when known (a retry converts it again). */
    val sourceUrl: String? = null,
    /** The editor address a finished import opens at, when the server gave one. */
    val editorUrl: String? = null
) {
    /**
     * The status as a file service states it: [id] keys the job (and its notification), [progress]
     * of [maxProgress], [success] or [canceled] ends it, [primaryAction] is what the user can do
     * next and [path] the finished files (a JSON list).
     */
    constructor(
        cmd: String,
        id: String,
        progress: Int,
        maxProgress: Int,
        canceled: Boolean,
        success: Boolean,
        message: String,
        primaryAction: FileAction?,
        path: String?
    ) : this(
        command = cmd,
        url = id,
        progress = if (maxProgress > 0) progress * 100 / maxProgress else progress,
        finished = success || canceled,
        message = message,
        fileAction = primaryAction,
        openPathsJson = path
    )

    /**
     * The conversion the job runs, as the name of a ConvertToPdfService.Format or
     * PdfConvertService.Action constant; those services set it when they post the status, so a
     * retry can start the same conversion again. Null for other jobs.
     */
    var exportFormat: String? = null

    val path: String get() = url
    val filePath: String get() = url
    val itemId: String get() = url
    var action: FileAction?
        get() = fileAction
        set(value) {
            fileAction = value
        }
    val errorMessage: String get() = message
    val isIndeterminate: Boolean get() = indeterminate
    val isFinished: Boolean get() = finished

    /** A job is under way: a stored status that names a command and is not over ("{}" is none) */
    val isActive: Boolean get() = command.isNotEmpty() && !finished

    /** A finished import the editor can open at once: its action is EDIT and the server gave the address */
    val editable: Boolean get() = fileAction == FileAction.EDIT && !editorUrl.isNullOrEmpty()

    /** The job was held back until the user upgrades */
    val needsUpgrade: Boolean get() = fileAction == FileAction.UPGRADE || fileAction == FileAction.UPGRADE_PROCESSING

    override fun toString() = "ConversionStatus($command, $url, $progress%, $fileAction)"
}

/** The state of a download (a ConversionStatus), as the print proof screen names it */
typealias DownloadStatus = ConversionStatus

/** The state of a PDF import or conversion (a ConversionStatus), as it is stored in the preferences */
typealias ImportStatus = ConversionStatus
