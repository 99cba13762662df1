package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.projectFrom
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.json.JSONObject

/**
 * The export options of the export screen (ExportActivity): the main actions offered for the
 * project in its flow (MainAction: downloads of the selected pages in a format ...), and in the
 * share flow the apps to share them to. Gets "argProject", "argExportFlow", "argRestrictions" and
 * the selected page indices as "item".
 */
class ExportOptions : ScreenFragment(), Download {

    /** An app the export can be shared to. */
    class ShareItem(
        val info: ResolveInfo,
        override val title: String?,
        override val icon: Drawable?,
        /** Whether the app takes several files at once. */
        val multiple: Boolean
    ) : RecyclerItem {
        override val titleId: Int? get() = null
        override val iconId: Int? get() = null
        override val contentDescription: String? get() = title
    }

    /** A share-to-reels action; its label is taken from the matching app's share target. */
    class ReelsAction(var label: String?)

    override val screen = Screen.EXPORT_OPTIONS

    override lateinit var project: Project

    override val fragment: ScreenFragment
        get() = this

    val exportFlow: ExportFlow
        get() = ExportFlow.values()[arguments?.getInt("argExportFlow") ?: 0]

    /** The indices of the pages to export. */
    val selectedPages: List<Int>
        get() = arguments?.getIntegerArrayList("item").orEmpty()

    /** What was looked up for each share target, by its share key. */
    val cache = HashMap<String, Any?>()

    /** A download waiting for a login, upgrade or check to finish. */
    private var pendingIntent: Intent? = null

    override fun getLayoutRes() = R.layout.fragment_export_options

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        project = projectFrom(arguments) ?: Project()
    }

    /** The team's restrictions on the project ("argRestrictions"), null when there are none. */
    val restrictions: JSONObject?
        get() = arguments?.getString("argRestrictions")?.let { JSONObject(it) }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        listMainActions()

        if (exportFlow == ExportFlow.SHARE)
            listShareItems(requireActivity(), Format.values().filter { it.supportsProjectShare && (!it.video || project.isAnimated) })
    }

    /** One row per main action whose filter holds for the project, the flow and the selected pages. */
    private fun listMainActions() {
        val list = view?.findViewById<LinearLayout>(R.id.llMainActions) ?: return
        list.removeAllViews()
        for (action in MainAction.values().filter { it.filter(project, restrictions, exportFlow, selectedPages) })
            list.addView(TextView(requireContext()).apply {
                text = getString(action.titleId, action.format?.name)
                setOnClickListener { onItemClick(action) }
            })
    }

    /** A tap on a row goes through the export screen, which runs it once a rename of the design is done. */
    private fun onItemClick(item: RecyclerItem) {
        Event("cmdExecuteAction", value = activity.hashCode(), payload = item).postDelayed(0L)
    }

    /**
     * One row per app that takes a file in one of [formats] (ACTION_SEND), less the app's own
     * converters (ExportOptionsResolveFilter); the formats each app takes are kept in [cache].
     */
    private fun listShareItems(activity: FragmentActivity, formats: List<Format>) {
        val list = requireView().findViewById<LinearLayout>(R.id.llShareItems)
        val listed = ArrayList<ResolveInfo>()
        val filter = ExportOptionsResolveFilter(
            this, activity, null, formats.toTypedArray(), emptyList(), false, "",
            getString(R.string.convert_to_pdf), getString(R.string.convert_to_s, "DOC"),
            getString(R.string.convert_to_s, "JPG"), getString(R.string.convert_to_s, "PNG"), listed
        )
        val pm = activity.packageManager
        for (format in formats) {
            val infos = pm.queryIntentActivities(Intent(Intent.ACTION_SEND).setType(format.mimeType), 0)
            for (info in infos) {
                val key = getShareKey(activity, info)
                @Suppress("UNCHECKED_CAST")
                cache[key] = (cache[key] as? Array<Format> ?: arrayOf()) + format
            }
            for (info in infos.filter(filter)) {
                listed += info
                val multiple = pm.queryIntentActivities(Intent(Intent.ACTION_SEND_MULTIPLE).setType(format.mimeType), 0)
                    .any { it.activityInfo.name == info.activityInfo.name }
                val item = ShareItem(info, info.loadLabel(pm).toString(), info.loadIcon(pm), multiple)
                list.addView(TextView(activity).apply {
                    text = item.title
                    setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
                    setOnClickListener { onItemClick(item) }
                })
            }
        }
    }

    /**
     * Runs a main action: one with a format downloads the selected pages in it, ORDER_PRINT opens
     * the print order of the project (request 9001: the export screen hands its order on to the editor).
     * Otherwise shares to the app of [item] in the formats it takes; an app with a size of its own
     * (DownloadProjectService.coverSizeFor) that the first selected page does not have is asked
     * about first (ExportOptionsShare: continue, resize or cancel).
     */
    fun execute(item: RecyclerItem) {
        val activity = activity ?: return
        if (item is MainAction) {
            val format = item.format
            if (format != null)
                downloadWithOptions(format, false, false, false, false, null, format.image && selectedPages.size > 1, null)
            else if (item == MainAction.ORDER_PRINT)
                activity.startActivityForResult(Intent(activity, OrderPrintActivity::class.java)
                    .putExtra("argProject", project.getCacheKey())
                    .putExtra("argPrintPages", selectedPages.toIntArray()), 9001)
            return
        }
        item as ShareItem
        lifecycleScope.launchOnMain {
            @Suppress("UNCHECKED_CAST")
            val formats = ExportOptionsExecuteLookup(this@ExportOptions, activity, item)(this) as? Array<Format> ?: return@launchOnMain
            val packageName = item.info.activityInfo.packageName
            val firstPage = selectedPages.firstOrNull() ?: 0
            val coverSize = DownloadProjectService.coverSizeFor(packageName)
            if (coverSize != null && project.pages.getOrNull(firstPage)?.let { coverSize.matches(it) } == false)
                activity.alert(Appcompat, "${coverSize.width.toInt()} x ${coverSize.height.toInt()} ${coverSize.unit}", item.title) {
                    ExportOptionsShare(this@ExportOptions, item, packageName, formats, coverSize, firstPage)(this)
                }.show()
            else
                shareItem(item, item.title.orEmpty(), packageName, item.multiple, formats)
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUpdateProject" -> if (project == event.project) project = event.project!!
            "cmdPagesSelected" -> if (event.value == hashCode())
                (event.payload as? List<*>)?.filterIsInstance<Int>()?.let {
                    arguments?.putIntegerArrayList("item", ArrayList(it))
                    listMainActions()
                }
            "cmdRestrictionsLoaded" -> if (event.delay == project.getTemplateId()) {
                arguments?.putString("argRestrictions", event.payload.toString())
                listMainActions()
            }
            "cmdExecuteAction" -> if (event.value == hashCode()) (event.payload as? RecyclerItem)?.let { execute(it) }
        }
    }

    override fun setPendingIntent(intent: Intent?) {
        pendingIntent = intent
    }

    override fun startDownload(activity: FragmentActivity, intent: Intent, downloadListener: Activity.() -> Unit) {
        activity.downloadListener()
    }

    /** Identifies a share target by its app, activity and label. */
    fun getShareKey(activity: FragmentActivity, info: ResolveInfo): String =
        "${info.activityInfo.packageName}/${info.activityInfo.name}/${info.loadLabel(activity.packageManager)}"

    /** Downloads the selected pages as [format] with the given options, sharing to [shareToPackage] when given. */
    fun downloadWithOptions(
        format: Format,
        highQuality: Boolean,
        transparentBackground: Boolean,
        split: Boolean,
        shrink: Boolean,
        shareToPackage: String?,
        multipleImagesAsZip: Boolean,
        customIntentAction: String?
    ) {
        // No page selected: nothing to export, the screen stays open (as ExportRawPdf.export)
        if (selectedPages.isEmpty()) return
        val activity = activity ?: return
        val intent = DownloadProjectService.createIntent(
            activity,
            project,
            format,
            if (highQuality) format.highQuality else format.defaultQuality,
            transparentBackground,
            selectedPages.toIntArray()
        )
        ExportOptionsDownloadIntent(split, shrink, multipleImagesAsZip, shareToPackage, customIntentAction)(intent)

        lifecycleScope.launchOnMain { download(intent, format) }
    }

    /** Shares the selected pages to [packageName] in the first format it supports. */
    fun shareItem(item: ShareItem, title: String, packageName: String, multiple: Boolean, supportedFormats: Array<Format>) {
        val format = supportedFormats.firstOrNull() ?: return
        downloadWithOptions(format, false, false, false, false, packageName, multiple && selectedPages.size > 1, null)
    }
}
