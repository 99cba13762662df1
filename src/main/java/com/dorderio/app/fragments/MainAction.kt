package com.dorderio.app.fragments

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * The main actions of the export options (ExportOptions): each is offered where its [filter] holds
 * for the project, the team's restrictions, the export flow and the selected pages. An action with
 * a [format] exports the selected pages in it.
 */
enum class MainAction(
    @StringRes override val titleId: Int,
    val format: Format?,
    val filter: (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean
) : RecyclerItem {
    DOWNLOAD_AS_JPG(R.string.download_as_s, Format.JPG, MainActionDownloadAsJpg),
    DOWNLOAD_AS_PNG(R.string.download_as_s, Format.PNG, MainActionDownloadAsPng),
    DOWNLOAD_AS_PDF(R.string.download_as_s, Format.PDF, MainActionDownloadAsPdf),
    DOWNLOAD_AS_MP4(R.string.download_as_s, Format.MP4, MainActionDownloadAsMp4),
    ORDER_PRINT(R.string.order_print, null, MainActionOrderPrint),
    CONVERT_TO_PDF(R.string.convert_to_s, Format.PDF, MainActionConvertToPdf),
    CONVERT_TO_DOC(R.string.convert_to_s, Format.DOC, MainActionConvertToDoc),
    CONVERT_TO_JPG(R.string.convert_to_s, Format.JPG, MainActionConvertToJpg),
    CONVERT_TO_PNG(R.string.convert_to_s, Format.PNG, MainActionConvertToPng);

    override val title: String? get() = null

    override val icon: Drawable? get() = null

    override val iconId: Int? get() = null

    override val contentDescription: String? get() = name
}
