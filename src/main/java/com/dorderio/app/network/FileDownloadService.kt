package com.dorderio.app.network

abstract class FileDownloadService(
    progressPinger: String? = "cmdFileDownloadProgress",
    successPinger: String? = "cmdFileDownloaded",
    errorPinger: String? = "cmdFileDownloadFail",
    dataKeyInSuccessPinger: String? = null
) : FileNotificationService(dataKeyInSuccessPinger, progressPinger, successPinger, errorPinger) {
    /**
     * Platform status-bar download icon while in progress; the done variant is used on completion.
     */
    override val iconRes = android.R.drawable.stat_sys_download

    override val doneIconRes = android.R.drawable.stat_sys_download_done
}
