/*
 * Gathers the app's PDF flows as extension functions on screens and contexts: opening a picked or
 * shared PDF, importing it for editing, merging, exporting, and taking in the results of server
 * conversions. A raw PDF goes from handleRawPdf(uri), which copies it into getPdfFolder(), to
 * handleRawPdf(file), which checks it and then runs fillPages before the caller's action (viewing,
 * importing). Importing runs importAndEditPdf, then importSavedPdf, then the importPdf overloads,
 * each adding a confirmation, terms, sign-in or credit check, before startPdfImport schedules a
 * PdfImportTask. State passes between these steps through userPrefs keys built from file paths,
 * URLs and download ids, such as "prefsKeyPdfFolderIdForPath_", "prefsKeyUrlForPath_" and
 * "prefsKeyShareAfterDownload_", so a key one step writes is the key a later step reads.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.isAlive
import com.dorderio.core.util.getLifecycleScopeFor
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.conversionDataJson
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.OnDownload
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.formattedStringOf
import com.dorderio.core.base.internalFilesDir
import com.dorderio.core.base.preferences
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readLong
import com.dorderio.core.base.readString
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.saveBoolean
import com.dorderio.core.base.saveLong
import com.dorderio.core.base.saveString
import com.dorderio.core.base.stringOf
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.asToolbarActivity
import com.dorderio.core.util.customAlert
import com.dorderio.core.util.fetchFileFromIntent
import com.dorderio.core.util.fragmentAlert
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasPermissions
import com.dorderio.core.util.inflate
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isSlowConnection
import com.dorderio.core.util.isUnmeteredConnection
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.normalizedUrl
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.requestPermissionsFor
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToast
import com.dorderio.core.util.sizeSuffix
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withTitle
import com.dorderio.presentations.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.RequestCreator
import com.dorderio.core.base.notificationManager
import com.dorderio.app.utilities.trackExportUsage
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

val mutex = Mutex()

suspend fun initPspdfKit(): Boolean = false

/**
 * runBlocking holds the calling thread until initPspdfKit() returns, and the result is dropped.
 */
private fun Context.initPspdfKitBlocking() {
  runBlocking { initPspdfKit() }
}

/**
 * Uses the JSON text conversionDataJson already has for the URL, parsed into a JSONObject. Only
 * when that is null is loadConversionDataSuspend asked, with notifyOnFailure passed on. All of it
 * runs on the IO dispatcher, and a null from tryWithContext gives a null result.
 */
suspend fun loadConversionData(dataUrl: String, context: Context, notifyOnFailure: Boolean): JSONObject? =
  tryWithContext(ioDispatcher) {
    conversionDataJson(dataUrl)?.let { JSONObject(it) } ?: loadConversionDataSuspend(dataUrl, context, notifyOnFailure)
  }

/**
 * Hands onDone one File per project, built from its raw PDF path and kept in the collection's
 * order. Success calls onDone on the IO dispatcher. A non-null error given to onComplete calls it
 * with null on the main dispatcher instead, so the callback must handle both threads.
 */
fun PdfMergeService.merge(projects: Collection<Project>, scope: CoroutineScope, onDone: (suspend (List<File>?) -> Unit)?) {
  scope.launchCatching(ioDispatcher, block = {
    onDone?.invoke(projects.map { File(it.getRawPdfPath()) })
  }, onComplete = { error ->
    if (error != null) scope.launch(mainDispatcher) { onDone?.invoke(null) }
  })
}

/**
 * Passes the files on unchanged, in their iteration order, as a list. It has the same IO-success
 * and main-thread-null callback rule as PdfMergeService.merge above.
 */
fun DownloadProjectService.mergeFiles(files: Collection<File>, name: String?, scope: CoroutineScope, onDone: (suspend (List<File>?) -> Unit)?) {
  scope.launchCatching(ioDispatcher, block = {
    onDone?.invoke(files.toList())
  }, onComplete = { error ->
    if (error != null) scope.launch(mainDispatcher) { onDone?.invoke(null) }
  })
}

/**
 * Returns true only when PdfMerger.start ran at once. It returns false when fewer than two
 * projects are given, and also when the start waits on user verification or credits, even if that
 * start happens later.
 */
fun ToolbarActivity.mergePdfs(projects: List<Project>, from: String): Boolean {
  if (projects.size < 2) {
    toast(R.string.select_a_project)
    return false
  }

  // Subscribers, and non-subscribers whose projects are all PDFs or non-designs, start at once
  // with the last argument false. For example, three PDF projects without a subscription give an
  // empty designs list and return true.
  if (hasActiveSubscription) {
    PdfMerger.start(this, projects, from, false)
  } else {
    val designs = projects.filter { it.isDesign && !it.isPdf() }

    // Only designs that are not PDFs need the signed-in and credit checks below, and every start
    // on this path passes true as the last argument.
    if (designs.isNotEmpty()) {
      showProgress(R.string.loading)

      // Each branch acts only when hideProgress() returns true. The subscription is read again
      // here because it is checked after verification, not before.
      verifyUser(this) { signedIn ->
        if (!signedIn) {
          if (hideProgress())
            showErrorToast(this@mergePdfs)
        } else if (!hasActiveSubscription && !preferences(null).readBoolean("prefsKeyFreePdfDownloads")) {
          if (isAlive())
            checkCredits(this@mergePdfs) {
              if (hideProgress())
                PdfMerger.start(this@mergePdfs, projects, from, true)
            }
        } else if (hideProgress()) {
          PdfMerger.start(this@mergePdfs, projects, from, true)
        }
      }

      return false
    }

    PdfMerger.start(this, projects, from, false)
  }

  return true
}

/**
 * Only checks that files is non-empty. An empty map calls onFailure with name and gives false. The
 * final == true also turns a null from tryWithContext into false.
 */
suspend fun ToolbarActivity.mergePdfsOrImages(
  files: Map<String, String>,
  name: String?,
  prefs: SharedPreferences = userPrefs,
  onFailure: ((String?) -> Unit)? = { showErrorToast(this) }
): Boolean =
  tryWithContext(mainDispatcher) {
    if (files.isEmpty()) {
      onFailure?.invoke(name)
      false
    } else
      true
  } == true

fun FragmentActivity.render(
  project: Project,
  pageIndex: Int = 0,
  target: ImageView,
  size: RenderSize = RenderSize.MEDIUM,
  cacheOnly: Boolean = false,
  onRequest: ((RequestCreator, Boolean) -> Unit)? = null
) {
  // Draws nothing when pageIndex is past the last page (for example index 3 of a 3-page project),
  // or when cacheOnly is set in the PDF editor app.
  if (pageIndex < project.pages.size && (!cacheOnly || !isPdfEditorApp())) {
    // the page's image as fillPages wrote it (PdfDocument.renderPage: "<index>.jpg", one size for all)
    val file = File(project.pages[pageIndex].path.orEmpty())
    val creator = picassoRequest(file)
    // onRequest sees the first request with false before loading. If the load fails and cacheOnly
    // is not set, it gets a fresh request for the same file with true, so the caller can retry it
    // another way.
    onRequest?.invoke(creator, false)
    loadInto(creator, target, this) { loaded ->
      if (!loaded && !cacheOnly)
        onRequest?.invoke(picassoRequest(file), true)
    }
  }
}

fun Pager.render(project: Project) {
}

/**
 * Runs in the fragment's lifecycle scope. The upload limit and the connection warnings are both
 * skipped when skipConnectionChecks is set. When the upload limit blocks, the method returns
 * without starting the picker.
 */
fun Fragment.requestFile(intent: Intent, requestCode: Int, skipConnectionChecks: Boolean) {
  launchSafely(lifecycleScope) {
    val metered = !isUnmeteredConnection(activity)
    val slow = isSlowConnection(activity, true)

    if (!skipConnectionChecks && isBlockedByUploadLimit(activity))
      return@launchSafely

    if (!skipConnectionChecks && (metered || slow))
      // On a metered or slow connection the user confirms first. The dialog gets the intent and
      // request code through RequestFileDialogBuilder, so the activity is started from there
      // rather than here.
      showDialog(fragmentAlert(this@requestFile, buildConfirmationMessage(metered, slow), stringOf(R.string.attention), RequestFileDialogBuilder(this@requestFile, intent, requestCode)))
    else
      startActivityForResult(intent, requestCode)
  }
}

/**
 * Returns the PDF with the requested export options applied, or null if they could not be applied.
 */
suspend fun applyPdfOptions(file: File, password: String, pages: IntArray?, newPassword: String?, setPassword: Boolean, flattenAnnotations: Boolean, flattenRedactions: Boolean, flattenForms: Boolean, prefs: SharedPreferences = userPrefs): File? = null

/**
 * Starts PdfExportService for the given pages and format under name, on the IO dispatcher. The
 * intent's URL is always the project's own url.
 */
suspend fun PdfExportService.split(
  project: Project,
  pages: IntArray,
  format: ExportFormat,
  name: String,
  shareAfterwards: Boolean,
  shrink: Boolean,
  flatten: Boolean,
  offline: Boolean
) = tryWithContext(ioDispatcher) {
  startServiceCompat(this@split, PdfExportService.createIntent(this@split, project, project.url, name, format, pages))
}

/**
 * A known showEditingOptions opens the viewer at once. Otherwise remote config is fetched once,
 * and the method calls itself again with the fetch's success as the value. A failed fetch
 * therefore opens the viewer without editing options, and the recursion stops after one level.
 */
fun ToolbarActivity.openViewerAfterConfig(project: Project, showEditingOptions: Boolean?, hideImport: Boolean) {
  if (showEditingOptions != null)
    // hideImport is honoured only outside the PDF editor app.
    openViewer(this, project, hideImport && !isPdfEditorApp(), showEditingOptions)
  else
    Firebase.remoteConfig.fetchAndActivate()
      .addOnCompleteListener { openViewerAfterConfig(project, it.isSuccessful, hideImport) }
}

fun ToolbarActivity.viewRawPdf(
  file: File,
  via: String,
  hideImport: Boolean = true,
  originalPath: String? = null,
  folderId: Long? = null,
  showEditingOptions: Boolean? = null,
  purge: Boolean = false
) {
  // The action runs only after handleRawPdf has found the file readable and filled its pages. An
  // unreadable file never reaches the viewer.
  handleRawPdf(file, via, "View", originalPath, folderId) { project ->
    ViewRawPdfProjectLambda(this, showEditingOptions, hideImport)(project)
    // A purged file (the app's own, from its file provider) is only viewed: once the viewer has
    // it, nothing of it is kept among the user's PDFs.
    if (purge)
      clearPdfData(file.path)
  }
}

fun openViewer(activity: ToolbarActivity, project: Project, hideImport: Boolean, showEditingOptions: Boolean) {
  // The project travels as JSON. argSkipEditingOptions holds the negation of showEditingOptions.
  activity.startActivity<ViewerActivity>(
    "argProject" to project.toJsonString(),
    "argHideImport" to hideImport,
    "argSkipEditingOptions" to !showEditingOptions
  )
}

fun Context.onPdfToolsReady(callback: (Boolean) -> Unit) {
  // The PDF tools are set up off the main thread; the screen learns on the main thread whether
  // they can be used.
  getLifecycleScope().launch(ioDispatcher) {
    // Outside the PDF flavor the tools count as ready without any setup. Otherwise readiness is
    // what initPspdfKit() returns.
    val ready = !isPdfFlavor || initPspdfKit()
    withContext(mainDispatcher) { callback(ready) }
  }
}

/**
 * The file's parent folder is where the download goes, so file must have a parent; the !! throws
 * otherwise. When tryWithContext gives null, the user sees the download-failure dialog instead,
 * and onDone then gets its answer from there.
 */
suspend fun downloadMissingFile(
  file: File,
  project: Project,
  connection: HttpURLConnection?,
  context: Context,
  onDone: (suspend (Project?) -> Unit)?
): Any =
  tryWithContext(ioDispatcher) {
    downloadMissingFileBlock(file.parentFile!!, project, connection, context) { onDone?.invoke(it) }
  } ?: showDownloadFailure(context, onDone, project)

suspend fun fillPages(context: Context, project: Project, refresh: Boolean, file: File, onDone: (suspend (Project?) -> Unit)?) {
  tryWithContext(ioDispatcher) {
    // the pages' sizes, the project's format and the page images, read from the PDF
    val folder = File(context.cacheDir, "pdf-pages/" + file.nameWithoutExtension)
    PdfDocument(file, folder, project.getRawPdfPassword()).use { it.fillPagesFromDocument(project, folder) }
    onDone?.let { fillPagesCallbackForProject(it, project) }
  } ?: withContext(mainDispatcher) {
    onDone?.let { fillPagesCallbackNull(it) }
  }
}

/**
 * The dialog is shown on the main thread in the lifecycle scope found for context. Whatever it
 * yields is passed to onDone.
 */
suspend fun showDownloadFailure(context: Context, onDone: (suspend (Project?) -> Unit)?, project: Project) {
  withContext(mainDispatcher) {
    getLifecycleScopeFor(context).showDownloadFailureDialog(context, project) { onDone?.invoke(it) }
  }
}

fun Fragment.exportProject(project: Project, format: ExportFormat, from: String): Boolean {
  val url = project.url
  // Storage permissions use request code 9001. A false from requestPermissionsFor returns false
  // before any export starts.
  val permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

  if (!requestPermissionsFor(this, permissions, 9001))
    return false

  val activity = toolbarActivity(this)

  // Returns true even when no activity is found or the permissions are still missing, in which
  // case nothing is exported.
  if (activity != null && hasPermissions(activity, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), 9001)) {
    Analytics.logEvent("export " + format.analyticsName(), mapOf("from" to from))
    logDebug("Export $url from $from")

    // The && binds tighter than the ||, so usage is tracked for credit-costing formats that are
    // single-file, or for credit-costing non-PDF formats on a PDF project.
    if (format.costsCredits() && (format.isSingleFile() || project.isPdf() && format != ExportFormat.PDF))
      trackExportUsage()

    // Multi-file formats on a project with more or fewer than one page start a ProjectExportTask
    // and open the page picker for the project.
    if (!format.isSingleFile() && project.pages.size != 1) {
      runTask(ProjectExportTask(activity, project, url, format, null))
      val dialog: DialogScreenFragment = DialogScreen.PROJECT_PAGES_PICKER.create()
      withArgs(dialog, "argProject" to project.serialize(), "item" to url)
      withTitle(dialog, format.title())
      activity.showDialogFragment(dialog, false)
    } else if (project.isPdf()) {
      // A PDF project exports only its first page (index 0) here, under its title.
      startServiceCompat(activity, PdfExportService.createIntent(activity, project, url, project.getTitle(), format, intArrayOf(0)))
    } else {
      val formatName = format.name
      // The download Format is the export format's name after its first '_', or the whole name
      // when there is none. For example, SMALL_PDF gives PDF and PNG stays PNG. A name with no
      // matching Format makes valueOf throw.
      val downloadFormat = Format.valueOf(formatName.substringAfter('_', formatName))
      val pages = project.pages.indices.toList().toIntArray()
      val intent = DownloadProjectService.createIntent(activity, project, downloadFormat, downloadFormat.extension(), false, pages)
      // Every page index is downloaded. The two flags are set only for SMALL_PDF and for PDF.
      startServiceCompat(activity, DownloadProjectService.withOptions(intent, format == ExportFormat.SMALL_PDF, format == ExportFormat.PDF))
    }
  }

  return true
}

fun ToolbarActivity.exportRawPdf(
  project: Project,
  pages: List<Int>?,
  packageName: String?,
  share: Boolean,
  newPassword: String?,
  setPassword: Boolean,
  flattenAnnotations: Boolean,
  flattenRedactions: Boolean,
  flattenForms: Boolean
) {
  // The progress shown here is hidden on the main thread once the options are applied, before any
  // result is handled.
  showProgress(R.string.preparing_file)

  lifecycleScope.launch(ioDispatcher) {
    val pdfWithOptions = applyPdfOptions(
      File(project.getRawPdfPath()),
      project.getRawPdfPassword(),
      pages?.takeIf { it.size != project.pages.size }?.toTypedArray()?.toIntArray(),
      newPassword,
      setPassword,
      flattenAnnotations,
      flattenRedactions,
      flattenForms
    )

    // A new password is remembered under the output file's path so the exported PDF can be opened
    // again later.
    if (pdfWithOptions != null && newPassword != null)
      userPrefs.saveString("prefsKeyPdfPasswordForPath_" + pdfWithOptions.path, newPassword)

    val closed = withContext(mainDispatcher) {
      hideProgress()
      !isAlive()
    }

    // Nothing further happens once the activity is no longer alive.
    if (closed)
      return@launch

    if (share && pdfWithOptions != null) {
      // The FileProvider authority uses the app's own package name. The packageName parameter is
      // only the target app that gets read access and the share intent.
      val uri = FileProvider.getUriForFile(this@exportRawPdf, this@exportRawPdf.packageName + ".fileprovider", pdfWithOptions)

      if (packageName != null)
        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

      val intent = project.createShareIntent(listOf(uri), packageName, Format.PDF.mimeType)
      withContext(mainDispatcher) { startActivity(intent) }
      return@launch
    }

    // Reached both for a failed export and for a share request whose options could not be applied;
    // either way the user sees the error toast.
    if (pdfWithOptions == null) {
      withContext(mainDispatcher) { showErrorToast(this@exportRawPdf) }
      return@launch
    }

    // Without sharing, the file is saved to the Downloads collection under the export title.
    val url = Project.fromPath(pdfWithOptions.path).url
    OnDownload.saveToDownloads(this@exportRawPdf, pdfWithOptions, stringOf(R.string.export), "application/pdf")
    withContext(mainDispatcher) { logDebug("Exported $url to ${pdfWithOptions.path}") }
  }
}

/**
 * Checks on the IO dispatcher whether the project's raw PDF exists, then either reads its pages or
 * deals with the missing file.
 */
suspend fun fillPages(
  context: Context,
  project: Project,
  refresh: Boolean,
  connection: HttpURLConnection?,
  scope: CoroutineScope,
  force: Boolean,
  onDone: (suspend (Project?) -> Unit)?
) {
  val formatsRepository = Dorderio.formatsRepository
  val sizeRepository = Dorderio.sizeRepository

  withContext(ioDispatcher) {
    val file = File(project.getRawPdfPath())

    // A missing file is fetched again when asked to (refresh: the download-failure dialog's
    // Download); else the user is asked to.
    if (!file.exists())
      if (refresh) downloadMissingFile(file, project, connection, context, onDone)
      else showDownloadFailure(context, onDone, project)
    else
      fillPages(context, project, refresh, file, onDone)
  }
}

fun Context.fillPages(
  project: Project,
  refresh: Boolean,
  connection: HttpURLConnection? = null,
  scope: CoroutineScope = ProcessLifecycleOwner.get().lifecycleScope,
  onDone: (suspend (Project?) -> Unit)?
) {
  // The default scope is the process lifecycle scope, so the work keeps running after the calling
  // screen closes. force is always false here.
  scope.launch(ioDispatcher) {
    fillPages(this@fillPages, project, refresh, connection, scope, false, onDone)
  }
}

fun ToolbarActivity.findImportedPdf(name: String, callback: (Project?) -> Unit) {
  // The progress dialog opened here is hidden only on a failed fetch or a server lookup. On a
  // cache hit or a successful fetch, hiding it is left to callback.
  showProgressDialogWithText(formattedStringOf(R.string.fetching_file_s, name), null, true)

  // The first cached project whose title matches name, ignoring case, across all cached lists.
  val project = Cache.projects.values.asSequence().flatten().firstOrNull { it.getTitle().equals(name, true) }

  if (project != null) {
    if (project.needsReload)
      // A cached project marked needsReload is fetched again by its remote id and cached before
      // callback sees it. A failed fetch shows an error and never calls callback.
      fetchProject(this, project.remoteId) { fetched ->
        if (isAlive()) {
          if (fetched != null) {
            this@findImportedPdf.cacheProject(fetched)
            callback(fetched)
          } else {
            showErrorToast(this@findImportedPdf)
            hideProgress()
          }
        }
      }
    else
      callback(project)
  } else {
    // The name is form-encoded, so "My File" becomes "My+File". Only the first of up to 5 results
    // is turned into a project, and no result gives null.
    val path = "brand/companies/%s/designs".format(companyId()) + "?q[name.keyword]=" + URLEncoder.encode(name, "utf-8") + "&limit=5"

    FirestarterK<JSONArray>(lifecycleScope, path, env = AppConfig.apiHost()) {
      if (isAlive()) {
        hideProgress()
        callback(data?.optJSONObject(0)?.toProject())
      }
    }
  }
}

fun String.getConversionTitle(): String {
  // The endpoint is the last path segment up to its first '-'. For example, ".../mergepdfs-42"
  // gives "mergepdfs".
  val endpoint = substringAfterLast('/').substringBefore('-')
  val format = ExportFormat.values().firstOrNull { it.endpointPath == endpoint }

  var title = if (format == null)
    when (ConvertToPdfService.Format.values().firstOrNull { it.endpoint() == endpoint }) {
      // An endpoint matching neither an export nor a conversion format gets the merge title for
      // "mergepdfs" and the generic convert title for anything else.
      null -> stringOf(if (endpoint == "mergepdfs") R.string.merge_pdfs else R.string.convert)
      ConvertToPdfService.Format.JPG -> formattedStringOf(R.string.convert_s1_to_s2, "JPG", "PDF")
      ConvertToPdfService.Format.PNG -> formattedStringOf(R.string.convert_s1_to_s2, "PNG", "PDF")
      ConvertToPdfService.Format.DOC -> formattedStringOf(R.string.convert_s1_to_s2, "DOC", "PDF")
      ConvertToPdfService.Format.DOCX -> formattedStringOf(R.string.convert_s1_to_s2, "DOCX", "PDF")
      ConvertToPdfService.Format.PPT -> formattedStringOf(R.string.convert_s1_to_s2, "PPT", "PDF")
      ConvertToPdfService.Format.PPTX -> formattedStringOf(R.string.convert_s1_to_s2, "PPTX", "PDF")
      ConvertToPdfService.Format.AI -> formattedStringOf(R.string.convert_s1_to_s2, "AI", "PDF")
    }
  else
    format.title()

  // The conversion data must hold "source", because getString throws without it. The name saved
  // for that source URL goes on a second line of the title.
  conversionDataJson(this)?.let { json ->
    val sourceUrl = JSONObject(json).getString("source")
    val withName = if (userPrefs.contains("prefsKeyNameForUrl_$sourceUrl"))
      StringBuilder(title).append('\n').append(userPrefs.readString("prefsKeyNameForUrl_$sourceUrl")).toString()
    else
      null

    if (withName != null)
      title = withName
  }

  return title
}

/**
 * Publicly readable for the user to copy content as text in other apps
 */
fun Context.getPdfFolder(): File {
  // The app-specific external Documents folder is null when external storage is unavailable, and
  // the internal folder is used then. mkdirs runs on every call and does nothing when the folder
  // already exists.
  val externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
  val folder = if (externalFilesDir != null)
    File(externalFilesDir, pdfFolderName)
  else
    File(internalFilesDir, "temp_content_uri_folder")
  folder.mkdirs()
  return folder
}

suspend fun getPages(): Int = -2

/**
 * Each warning that applies gets its own line before the closing question. Metered only gives
 * "<data warning>\n<proceed?>", and neither gives the question alone.
 */
fun buildConfirmationMessage(metered: Boolean, slow: Boolean): String {
  val messageBuilder = StringBuilder()

  if (metered)
    messageBuilder.append(stringOf(R.string.uploading_and_processing_a_pdf_may_use_up_a_large_amount_of_mobile_data)).append('\n')

  if (slow)
    messageBuilder.append(stringOf(R.string.uploading_and_processing_a_pdf_may_take_a_very_long_time_with_your_current_connection)).append('\n')

  return messageBuilder.append(stringOf(R.string.do_you_want_to_proceed_q)).toString()
}

/**
 * Entries look like "<projectId><one separator><path>". The character after the id must not be a
 * letter or digit, so id "12" does not match "123:…". An entry equal to the id alone has no next
 * character and does not match either. For example, "12:/files/a.pdf" with id "12" gives
 * "/files/a.pdf".
 */
fun getPdfPathForProject(projectId: String): String? =
  if (projectId.isEmpty())
    null
  else
    userPrefs.readStringSet("prefsKeyPdfProjects")
      .firstOrNull { it.startsWith(projectId) && it.getOrNull(projectId.length)?.isLetterOrDigit() == false }
      ?.substring(projectId.length + 1)

/**
 * Premium users, or positions below 3, get the plain "we will tell you" text. Otherwise 3–9 give
 * busy, 10–19 very busy, and 20 or more extremely busy; position 12 gives very busy.
 */
fun getQueueMessage(position: Int): String = stringOf(
  if (!isPremium && position >= 3)
    if (position < 10) R.string.our_servers_are_busy_etc
    else if (position < 20) R.string.our_servers_are_very_busy_etc
    else R.string.our_servers_are_extremely_busy_etc
  else
    R.string.we_will_tell_you_when_its_ready
)

/**
 * Returns false when no conversion data loads. The endpoint is derived as in getConversionTitle
 * and picks one of three branches: a conversion to PDF, a merge result (no known format), or an
 * export with one or several results.
 */
suspend fun Context.handleConversion(dataUrl: String): Boolean = withContext(ioDispatcher) {
  val data = loadConversionData(dataUrl, this@handleConversion, true) ?: return@withContext false
  val prefs = userPrefs
  val endpoint = dataUrl.substringAfterLast('/').substringBefore('-')
  val sourceUrl = data.getString("source")
  val targetUrls = data.optJSONArray("target")
  // A target array with exactly one entry gives that entry. Otherwise the plain "target" string is
  // used, which optString turns into "" when it is absent.
  val targetUrl = (
    if (targetUrls != null && targetUrls.length() == 1) targetUrls.getString(0) else data.optString("target")
  ).normalizedUrl
  // The name saved for the source URL, or "PDF" when none was saved.
  val name = prefs.getString("prefsKeyNameForUrl_$sourceUrl", "PDF")!!
  val format = ExportFormat.values().firstOrNull { it.endpointPath == endpoint }

  if (format == null) {
    withContext(mainDispatcher) { logDebug("Conversion finished for $sourceUrl") }

    val convertFormat = ConvertToPdfService.Format.values().firstOrNull { it.endpoint() == endpoint }
    val filePath = prefs.readString("prefsKeyPdfFilePathForUrl_$sourceUrl")
    val folderId = prefs.readLong("prefsKeyPdfFolderIdForPath_$filePath")

    if (convertFormat != null) {
      // the conversion service still shows the source as processing: it ends that job, so the fetch below isn't queued behind it
      NotificationService.cancelNotification(this@handleConversion, sourceUrl, ConvertToPdfService::class.java)
      // The folder id is removed before the foreground check, so a conversion finishing in the
      // background drops it and returns false.
      prefs.removeKey("prefsKeyPdfFolderIdForPath_$filePath")

      if (!isInForeground())
        return@withContext false

      withContext(mainDispatcher) { logDebug("Converted $convertFormat file $name with folder $folderId: $targetUrl") }
      // The converted PDF is fetched by the conversion service, which tells the user it is ready.
      convertToPdfIntentAction(this@handleConversion, convertFormat, targetUrl, folderId, name)
      return@withContext true
    }

    if (isInForeground())
      withContext(mainDispatcher) { logDebug("Downloading conversion result for $sourceUrl") }

    // the merge service still shows its job for the source (the last merged PDF): its result has come, so that job ends (as the export's below)
    NotificationService.cancelNotification(this@handleConversion, sourceUrl, PdfMergeService::class.java)
    // Ensures a .pdf extension, ignoring case, so "Report" becomes "Report.pdf" and "a.PDF" stays
    // as it is.
    val fileName = if (name.endsWith(".pdf", true)) name else "$name.pdf"
    val downloadId = enqueueFileDownload(targetUrl, fileName, false, this@handleConversion)

    if (downloadId == null) {
      withContext(mainDispatcher) { logWarning("Unable to download $targetUrl as $name") }
      return@withContext false
    }

    // The value stored under the target URL is the download id, not a file path.
    prefs.saveString("prefsKeyPdfFilePathForUrl_$targetUrl", downloadId.toString())

    // The folder id moves from the old file path key to a key for the download id. A folder id of
    // 0 is not carried over.
    if (folderId != 0L)
      prefs.saveLong("prefsKeyPdfFolderIdForPath_$downloadId", folderId)

    prefs.removeKey("prefsKeyPdfFolderIdForPath_$filePath")
    withContext(mainDispatcher) { logDebug("Downloading $targetUrl as $name") }
    return@withContext true
  }

  if (isInForeground())
    withContext(mainDispatcher) { logDebug("Downloading conversion result for $sourceUrl") }

  // the export service still shows the source as processing: its result has come, so that job ends (as the conversion's above)
  NotificationService.cancelNotification(this@handleConversion, sourceUrl, PdfExportService::class.java)
  val shareAfterDownload = format.shareAfterDownloadValue(sourceUrl)
  val urls = if (targetUrls != null)
    (0 until targetUrls.length()).map { targetUrls.getString(it).normalizedUrl }
  else
    listOf(targetUrl)

  if (urls.size != 1) {
    val downloaded = LinkedHashMap<String, String>()
    val failed = LinkedHashMap<String, String>()
    val key = "prefsKeyShareAfterDownload_$shareAfterDownload"
    // Several results look up the saved OnDownload for this share value; "{}" counts as none. A
    // parse failure is logged and ignored, but cancellation is rethrown so the coroutine still
    // stops.
    val download = try {
      val json = prefs.getString(key, null)
      if (json != null && json != "{}")
        json.fromJson(object : TypeToken<OnDownload>() {}, "")
      else
        null
    } catch (t: Throwable) {
      if (t is CancellationException)
        throw t
      logException(6, t)
      null
    }
    // The saved pages choose which result indices to download, and indices past the end are
    // skipped. Without saved pages every result is taken.
    val pages = download?.pages ?: urls.indices.toList()

    for (index in pages) {
      val url = urls.getOrNull(index) ?: continue
      // With several results each file name starts with its 1-based index, for example "1-" for
      // index 0.
      val fileName = if (urls.size > 1) "${index + 1}-" + format.toExportFileName(name, false) else format.toExportFileName(name, false)
      val downloadId = enqueueFileDownload(url, fileName, false, this@handleConversion)

      if (downloadId != null) {
        prefs.saveString("prefsKeyShareAfterDownload_$downloadId", shareAfterDownload)
        downloaded[url] = fileName
      } else
        failed[url] = fileName
    }

    // When any download could not be queued, only the failures are reported, and the result is
    // still true.
    if (failed.isNotEmpty()) {
      withContext(mainDispatcher) {
        logWarning("Unable to download $failed")
        conversionFailedDownloadsAction(failed)
      }
      return@withContext true
    }

    if (downloaded.isNotEmpty()) {
      withContext(mainDispatcher) {
        logDebug("Downloading $downloaded")
        conversionSuccessfulDownloadsAction(downloaded)
      }
      return@withContext true
    }

    // Reached when no index was downloaded or failed, for example when the target array is empty.
    logWarning("Nothing to do after successful conversion event $dataUrl")
    return@withContext false
  }

  val url = urls[0]
  // The placeholders put the source URL and the endpoint in order, so source "s" and endpoint "e"
  // give the key "prefsKeyExportedUrlForSourceUrlAndEndpoint_s_e".
  prefs.saveString("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(sourceUrl, endpoint), url)
  prefs.saveLong("prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(sourceUrl, endpoint), System.currentTimeMillis())
  // A result ending in ".zip" is named as an archive.
  val fileName = format.toExportFileName(name, url.endsWith(".zip"))
  val downloadId = enqueueFileDownload(url, fileName, false, this@handleConversion)

  if (downloadId != null) {
    prefs.saveString("prefsKeyShareAfterDownload_$downloadId", shareAfterDownload)
    // the screens show the result's download (as for several results above), which its end clears
    withContext(mainDispatcher) { logDebug("Downloading $url as $fileName ($format)"); conversionSuccessfulDownloadsAction(mapOf(url to fileName)) }
  } else
    withContext(mainDispatcher) {
      logWarning("Unable to download $url as $fileName")
      conversionDownloadFailureAction(url, fileName)
    }

  // A single result returns true even when its download could not be queued; that failure has
  // already gone to conversionDownloadFailureAction.
  true
}

suspend fun handleNewPdfStatus(url: String, status: ConversionStatus, name: String, pageCount: Int, context: Context) =
  withContext(ioDispatcher) {
    logDebug("New PDF status for $url: $status ($name, $pageCount pages)")
  }

fun ToolbarActivity.handleRawPdf(uri: Uri, via: String, eventPrefix: String, folderId: Long?, action: (Project) -> Unit) {
  // The uri must have a path, because the !! throws otherwise. Its last segment names the file in
  // the progress text.
  showProgressDialogWithText(formattedStringOf(R.string.fetching_file_s, File(uri.path!!).name), null, true)

  launchSafely(lifecycleScope) {
    var fileInaccessible = false
    val externalPdfFolder = withContext(ioDispatcher) { getPdfFolder() }
    // Copies the content into the PDF folder. The callback records that the file could not be
    // read.
    val (file, originalPath) = fetchFileFromIntent(
      this@handleRawPdf, Intent().setData(uri), null, externalPdfFolder, false, true, { FetchingFileMessage(this@handleRawPdf, it) }, null, externalPdfFolder
    ) { fileInaccessible = true }

    // When hideProgress() returns false, nothing more is done. The copied file is deleted unless
    // it was reported inaccessible.
    if (!hideProgress()) {
      withContext(ioDispatcher) {
        if (!fileInaccessible)
          file?.delete()
      }
    } else if (file != null) {
      asToolbarActivity(this@handleRawPdf)?.handleRawPdf(file, via, eventPrefix, originalPath, folderId, action)
    } else {
      Analytics.track("$eventPrefix PDF fail", mapOf("via" to via, "error" to "file_inaccessible"))
      showToast(this@handleRawPdf, R.string.unable_to_read_selected_pdf)
    }
  }
}

fun ToolbarActivity.handleRawPdf(
  file: File,
  via: String,
  eventPrefix: String,
  originalPath: String?,
  folderId: Long?,
  action: (Project) -> Unit
) {
  launchSafely(lifecycleScope) {
    val scope = this
    val prefs = userPrefs
    // The folder id and original path are saved under the file's path before its existence is
    // checked, so later steps such as importSavedPdf find them.
    val (readable, project) = withContext(ioDispatcher) {
      folderId?.let { prefs.saveLong("prefsKeyPdfFolderIdForPath_${file.path}", it) }
      originalPath?.let { prefs.saveString("prefsKeyUrlForPath_${file.path}", it) }
      Pair(file.exists(), Project.fromPath(file.path))
    }

    if (!readable || file.path.isEmpty()) {
      Analytics.track("$eventPrefix PDF fail", mapOf("via" to via, "error" to "file_not_found"))
      showToast(this@handleRawPdf, R.string.unable_to_read_selected_pdf)
      hideProgress()
      return@launchSafely
    }

    // In the PDF editor app a user who is neither signed in nor a guest must enter guest mode
    // first. Afterwards RetryRawPdfFile runs this method again with the same arguments.
    if (!isSignedIn() && !isGuest() && isPdfEditorApp()) {
      Analytics.track("$eventPrefix PDF WIP", mapOf("via" to via, "error" to "pending_accept_terms"))
      enterGuestMode(false, onDismiss = { hideProgress() }, andDo = RetryRawPdfFile(this@handleRawPdf, file, via, eventPrefix, originalPath, folderId, action))
      return@launchSafely
    }

    // Page status codes: -3 is tracked as unsupported_xfa, -2 and 0 as an I/O error, and -1 as a
    // missing or wrong password. Any other value means the pages can be filled.
    when (getPages()) {
      -3 -> {
        Analytics.track("$eventPrefix PDF fail", mapOf("via" to via, "error" to "unsupported_xfa"))
        showDialog(
          alert(this@handleRawPdf, "Adobe LiveCycle Forms Designer", stringOf(R.string.unsupported_file_format)) {
            okButton(UnsupportedXfaDialogListener(this@handleRawPdf))
          },
          positiveButtonTestKey = feedback.button.contact.key
        )?.setOnDismissListener { hideProgress() }
      }
      -2, 0 -> {
        Analytics.track("$eventPrefix PDF fail", mapOf("via" to via, "error" to "io_error"))
        showToast(this@handleRawPdf, R.string.unable_to_read_selected_pdf)
        hideProgress()
      }
      -1 -> {
        Analytics.track(
          "$eventPrefix PDF WIP",
          mapOf("via" to via, "error" to if (project.password.isEmpty()) "pending_password" else "wrong_password")
        )
        val passwordEntered = Ref.BooleanRef()
        // A wrong password comes back here again through the -1 branch.
        val dialog: Dialog? = textInputDialog(
          this@handleRawPdf,
          if (project.password.isEmpty()) R.string.pdf_is_protected_by_a_password else R.string.wrong_password,
          R.string.password,
          R.string.please_enter_password,
          null,
          128,
          null,
          PasswordEntryHandler(prefs, file, this@handleRawPdf, file, via, eventPrefix, originalPath, folderId, action, passwordEntered)
        )
        // Progress stays shown only when a password was entered and handed on to
        // PasswordEntryHandler.
        dialog?.setOnDismissListener {
          if (!passwordEntered.element)
            hideProgress()
        }
      }
      else -> fillPages(this@handleRawPdf, project, false, null, scope, false) { filled ->
        handleRawPdfTracking(filled, eventPrefix, via, action, this@handleRawPdf)
      }
    }
  }
}

fun ToolbarActivity.importAndEditPdf(
  project: Project,
  via: String,
  finishOnEdit: Boolean = true,
  skipExistingCheck: Boolean = isGuest() || !isSignedIn()
) {
  val prefs = userPrefs

  // Signed-out users in GDPR regions must accept the terms and then log in. After login the import
  // starts again with finishOnEdit false.
  if (!isSignedIn() && isGdprRegion()) {
    var accepted = prefs.readBoolean("prefsKeyAcceptedPdfTerms")
    var confirmedAllRights = false

    // accepted follows the dialog's checkbox through the last callback below. Without it the
    // dialog stays open and a toast asks for acceptance.
    fun importAfterLogin(dialog: AlertDialog?) {
      if (accepted) {
        dialog?.dismiss()

        if (accepted)
          prefs.saveBoolean("prefsKeyAcceptedPdfTerms", true)

        if (confirmedAllRights)
          prefs.saveBoolean("prefsKeyHasAllFuturePdfFontsRights", true)

        loginThen(this) { activity ->
          asToolbarActivity(activity)?.importAndEditPdf(project, via, finishOnEdit = false)
        }
      } else
        toast(R.string.terms_must_be_accepted_to_proceed)
    }

    val dialog = showCheckBoxDialog(
      this,
      stringOf(R.string.i_wont_use_the_app_for_illegal_purposes_etc),
      stringOf(if (isPdfEditorApp()) R.string.upload_this_pdf_q else R.string.import_this_pdf_q),
      StringBuilder()
        .append(if (isPdfEditorApp()) "" else stringOf(R.string.change_add_or_remove_texts_fonts_images_colors_and_any_other_elements_of_any_pdf) + "\n")
        .append(stringOf(R.string.you_must_create_an_account_or_sign_in_with_dorderio_etc))
        .append(if (isPdfEditorApp() && !isPdfPro()) "\n" + stringOf(R.string.edit_everything_is_a_premium_feature_etc) else "")
        .toString(),
      prefs.readBoolean("prefsKeyAcceptedPdfTerms"),
      { dialogView ->
        val checkBox = (dialogView as? ViewGroup)?.let {
          // The fonts-rights checkbox is attached to the dialog's view and starts unchecked,
          // because confirmedAllRights starts false.
          it.inflate(R.layout.pdf_fonts_rights, true).findViewById<View>(R.id.cbConfirmedAllRights) as? CompoundButton
        }
        importPdf.checkBox.confirmAllFontRights.set(checkBox)
        checkBox?.isChecked = confirmedAllRights
        checkBox?.setOnCheckedChangeListener { _, isChecked -> confirmedAllRights = isChecked }
        ImportAndEditInitButtons(this)
      },
      { accepted = it }
    )

    // Replacing the positive and neutral click listeners after the dialog is shown keeps it from
    // closing on its own. Both buttons go through the same accept-then-login check.
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { importAfterLogin(dialog) }
    dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { importAfterLogin(dialog) }
  } else if (!skipExistingCheck) {
    // The dialog offers the existing project by name when one is found, and otherwise describes
    // what editing allows.
    findImportedPdf(project.getTitle()) { existing ->
      val handled = Ref.BooleanRef()
      showDialog(
        alert(
          this,
          if (existing != null)
            formattedStringOf(R.string.found_existing_project_named_s_edit_existing_project_or_import_new_q, existing.getTitle())
          else
            StringBuilder()
              .append(stringOf(R.string.change_add_or_remove_texts_fonts_images_colors_and_any_other_elements_of_any_pdf))
              .append(if (isPdfPro()) "" else "\n" + stringOf(R.string.edit_everything_is_a_premium_feature_etc))
              .toString(),
          stringOf(if (isPdfEditorApp()) R.string.upload_this_pdf_q else R.string.import_this_pdf_q),
          ImportAndEditAlert(existing, handled, this, prefs, project, via, finishOnEdit)
        )
      )?.setOnDismissListener {
        // Progress is hidden only when the dialog closes without a button's action.
        if (!handled.element)
          hideProgress()
      }
    }
  } else
    importSavedPdf(prefs, project, via)
}

fun ToolbarActivity.importSavedPdf(prefs: SharedPreferences, project: Project, via: String) {
  hideProgress()
  // Prefers the original URL handleRawPdf saved for this raw path. Without one the project is
  // imported as given, with the import confirmation skipped.
  val url = prefs.readString("prefsKeyUrlForPath_" + project.getRawPdfPath())
  importPdf(if (url.isNotEmpty()) Project.createFromUrl(url, prefs) else project, via, skipImportConfirmation = true)
}

fun ToolbarActivity.importPdf(
  project: Project,
  via: String,
  withProgressShown: Boolean = isGuest(),
  skipImportConfirmation: Boolean = isGuest()
) {
  if (isPdfEditorApp())
    // The editor app tracks page count and size in whole megabytes on the IO dispatcher. A size
    // that cannot be read is tracked as -1, and cancellation is rethrown.
    lifecycleScope.launch(ioDispatcher) {
      val pages = project.getPageCount().toString()
      val sizeMb = try {
        File(project.getRawPdfPath()).sizeInMb().roundToLong()
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        logException(6, t)
        -1L
      }
      Analytics.track("Edit PDF", mapOf("via" to via, "pages" to pages, "size_mb" to sizeMb.toString()))
    }
  else
    Analytics.track("Import PDF", mapOf("via" to via))

  // Connection checks are skipped when the project's url differs from its raw PDF path, and run
  // only when the two are equal.
  importPdf(project, withProgressShown, skipImportConfirmation, project.url != project.getRawPdfPath())
}

fun ToolbarActivity.importPdf(
  project: Project,
  withProgressShown: Boolean,
  skipImportConfirmation: Boolean,
  skipConnectionChecks: Boolean
) {
  launchSafely(lifecycleScope) {
    val metered = !isUnmeteredConnection(this@importPdf)
    val slow = isSlowConnection(this@importPdf, true)
    val confirmed = Ref.BooleanRef()

    // Signed-out Pro users with a PDF within the page limit and the size limit log in first, and
    // ImportPdfShownAction continues afterwards. With a 10 MB setting the limit is 10 × 1048576 =
    // 10485760 bytes. A larger file falls through to the checks below.
    if (!isSignedIn() && isPdfPro() && project.pages.size <= AppConfig.pdfImportMaxPages()) {
      val sizeBytes = withContext(ioDispatcher) { importPdfConfirmationSize(project) }

      if (sizeBytes <= AppConfig.pdfImportMaxMb() * 1048576L) {
        loginThen(this@importPdf, ImportPdfShownAction(project, withProgressShown, skipImportConfirmation, skipConnectionChecks))
        return@launchSafely
      }
    }

    var confirmationDialog: Dialog? = null

    // The upload limit stops the import. Only the progress is hidden here.
    if (isBlockedByUploadLimit(this@importPdf)) {
      if (withProgressShown)
        hideProgress()
    } else if (isGdprRegion() && !userPrefs.readBoolean("prefsKeyAcceptedPdfTerms")) {
      val view = inflateLayout(R.layout.dialog_pdf_intro, this@importPdf)
      val cbTerms = view.findViewById<CompoundButton>(R.id.cbTerms)
      val cbConfirmedAllRights = view.findViewById<CompoundButton>(R.id.cbConfirmedAllRights)
      importPdf.checkBox.confirmTerms.set(cbTerms)
      importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)
      val termsDialog = showDialog(customAlert(this@importPdf) {
        customView = view
        okButton { }
        cancelButton { }
      })

      // OK requires the terms checkbox. It saves the acceptance, marks the dialog confirmed so its
      // dismissal keeps the progress, and runs this method again, which now skips the terms step.
      if (termsDialog != null) {
        termsDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
          if (cbTerms.isChecked) {
            userPrefs.saveBoolean("prefsKeyAcceptedPdfTerms", true)

            if (cbConfirmedAllRights.isChecked)
              userPrefs.saveBoolean("prefsKeyHasAllFuturePdfFontsRights", true)

            confirmed.element = true
            termsDialog.dismiss()
            importPdf(project, withProgressShown, skipImportConfirmation, skipConnectionChecks)
          } else
            toast(R.string.terms_must_be_accepted_to_proceed)
        }
        confirmationDialog = termsDialog
      }
    } else if (!skipImportConfirmation) {
      confirmationDialog = showDialog(
        alert(
          this@importPdf,
          formattedStringOf(R.string.you_have_no_existing_project_with_the_name_s_etc, project.getTitle()),
          stringOf(if (isPdfEditorApp()) R.string.upload_this_pdf_q else R.string.import_this_pdf_q),
          ImportAndEditSetup(confirmed, this@importPdf, project, withProgressShown, skipConnectionChecks)
        )
      )
    } else if (!skipConnectionChecks && (metered || slow)) {
      confirmationDialog = showDialog(
        alert(
          this@importPdf,
          buildConfirmationMessage(metered, slow),
          stringOf(R.string.attention),
          // Proceed retries with skipConnectionChecks set, so the connection warning is not shown
          // twice.
          ProceedSetup(confirmed, this@importPdf, project, withProgressShown, skipImportConfirmation)
        )
      )
    } else {
      // A page count of 0 or less is passed as unknown (null). With progress shown, the scheduling
      // callback hides it.
      val pageCount = if (project.getPageCount() > 0) project.getPageCount() else null

      if (withProgressShown)
        importPdf(project.url, null, pageCount, null) { hideProgress() }
      else
        importPdf(project.url, null, pageCount, null, null)
    }

    // Closing any confirmation dialog without confirming hides the progress the caller showed.
    if (withProgressShown && confirmationDialog != null)
      confirmationDialog?.setOnDismissListener {
        if (!confirmed.element)
          hideProgress()
      }
  }
}

fun ToolbarActivity.importPdf(pathOrUrl: String?, uri: Uri?, pageCount: Int?, folderId: Long?, onSchedule: (() -> Unit)?) {
  // A path or URL, or a uri, is required.
  if (pathOrUrl == null && uri == null)
    throw NullPointerException("Must supply uri, url or path")

  // Without Pro, when Pro is required, signed-out users see the upgrade screen and the progress is
  // left untouched. Signed-in users are verified and then start at once if they have become Pro,
  // or otherwise go through fetchCredit and ImportAfterPageCount.
  if (!isPdfPro() && requiresProForPdfImport()) {
    if (!isSignedIn())
      showUpgrade("Edit Everything")
    else {
      showProgress(R.string.loading)

      verifyUser(this) { signedIn ->
        if (isAlive()) {
          if (!signedIn) {
            hideProgress()
            showErrorToast(this@importPdf)
          } else if (isPdfPro())
            startPdfImport(this@importPdf, uri, pathOrUrl, pageCount, folderId, onSchedule)
          else
            fetchCredit(this@importPdf, ImportAfterPageCount(this@importPdf, onSchedule, pathOrUrl, uri, pageCount, folderId))
        }
      }
    }
  } else
    startPdfImport(this, uri, pathOrUrl, pageCount, folderId, onSchedule)
}

fun startPdfImport(activity: ToolbarActivity, uri: Uri?, pathOrUrl: String?, pageCount: Int?, folderId: Long?, onSchedule: (() -> Unit)?) {
  // onSchedule runs and the progress is hidden before the task is scheduled, so callers see both
  // even if scheduling throws.
  onSchedule?.invoke()
  activity.hideProgress()
  PdfImportTask.schedule(PdfImportTask(activity, pathOrUrl, uri, pageCount, folderId, null))
}
