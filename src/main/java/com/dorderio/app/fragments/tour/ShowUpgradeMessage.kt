/*
 * Action that shows a toast when hasCompanySubscriptionDate is true. Otherwise it shows an upgrade
 * message whose text depends on the status action and the import, conversion and export flags.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.showUpgradeMessage as showMessage
import com.dorderio.app.utilities.showToast
import com.dorderio.core.activity.ToolbarActivity

internal class ShowUpgradeMessage(val status: ConversionStatus, val isImport: Boolean, val isConversion: Boolean, val isExport: Boolean) : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                if (hasCompanySubscriptionDate())
                    activity.showToast("Download in preview")
                else {
                    activity.showMessage(
                        when {
                            status.action == FileAction.UPGRADE_PROCESSING && isImport -> "Import faster"
                            status.action == FileAction.UPGRADE_PROCESSING -> "Convert faster"
                            isImport -> "Import bigger PDF"
                            isConversion || isExport -> "Convert bigger file"
                            else -> "Download PDF"
                        }
                    )
                }
            }
        }
