/*
 * Shows an ongoing download failure from a string resource, allowing a view-instead option.
 */
package com.dorderio.app.network

import com.dorderio.core.base.getTextResource

fun DownloadProjectService.showDownloadFailureNotice(url: String, rId: Int) {
    showDownloadFailure(url, rId.getTextResource(), ongoing = true, canShowViewInstead = true)
}
