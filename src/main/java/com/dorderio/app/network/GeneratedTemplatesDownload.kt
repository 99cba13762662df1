package com.dorderio.app.network

import com.dorderio.app.Endpoints
import com.dorderio.app.fragments.template.GeneratedTemplates
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.fragments.template.addTemplatePage
import com.dorderio.app.fragments.template.showProcessingError
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.readString
import com.dorderio.core.util.toJson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import java.util.zip.ZipInputStream

/**
 * The generated templates of job [jobId] (placeholder/fillskeleton/microapps): the server writes
 * them as a zip of SVGs named by the job, so the zip is polled until it is there (up to
 * [limitPerPage] * 10 seconds, while [fragment] is alive), downloaded, and each entry's SVG is kept
 * in [RestrictedTemplate.folder] under the template id that ends its name ("x/template_42.svg").
 * The fragment then lists them as a page (addTemplatePage: [shouldRefresh] replaces the list and
 * restarts the paging offset); a zip that never came or could not be read shows the processing error.
 */
internal suspend fun downloadGeneratedTemplates(
    jobId: String,
    fragment: GeneratedTemplates,
    limitPerPage: Int,
    shouldRefresh: Boolean
) {
    val svgZipUrl = "${Endpoints.urls.getValue("placeholders").format("files.example")}/$jobId.zip"

    val available = pingForLinkThatIsGenerating(fragment, svgZipUrl, limitPerPage * 10) { fragment.isAlive() }
        ?: return

    // In the editor the list shows the pages of the restricted template: each entry is one page.
    val restricted = fragment.restrictedTemplate?.takeIf { fragment.isInEditor }
    val known = withContext(mainDispatcher) { fragment.items.filterIsInstance<RestrictedTemplate>() }

    val batch = if (!available) null else try {
        withContext(ioDispatcher) {
            httpClient.newCall(Request.Builder().url(svgZipUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                val input = response.body?.byteStream() ?: throw IOException("Unexpected response $response")
                readGeneratedTemplates(ZipInputStream(input), known, restricted)
            }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(5, e)
        null
    }

    withContext(mainDispatcher) {
        if (!fragment.isAlive())
            return@withContext
        if (batch == null) {
            fragment.showProcessingError()
        } else {
            // The offset advances by what the server returned, kept or not.
            fragment.addTemplatePage(shouldRefresh, Ref.IntRef().apply { element = batch.first }, limitPerPage, batch.second)
        }
    }
}

/**
 * Writes each SVG entry of [zip] to the templates folder and returns the number of entries with
 * the templates they stand for: a template already listed ([known]) with that id, else a copy of
 * the first listed one under the new id, else a bare template of that id. In restricted mode every
 * entry is a page of the [restricted] template (its SVG named by the page id, as pageSvgFile reads
 * it) and stands for that template once more.
 */
private fun readGeneratedTemplates(
    zip: ZipInputStream,
    known: List<RestrictedTemplate>,
    restricted: RestrictedTemplate?
): Pair<Int, List<Template>> = zip.use {
    val items = ArrayList<Template>()
    var entries = 0
    val fontFamily = Pattern.compile(" font-family=['\"]([^ '\"]+ [^'\"]+)(['\"])")

    while (true) {
        val entry = zip.nextEntry ?: break
        val fileName = entry.name.substringAfterLast('/')
        if (entry.isDirectory || fileName.isEmpty()) continue
        entries++

        // The template id sits between the last '_' and the extension; other names are skipped.
        val templateId = fileName.substringAfterLast('_').substringBeforeLast('.').toLongOrNull() ?: continue

        // Font families whose names hold a space are quoted, as the web view needs them.
        val svg = fontFamily.matcher(zip.readString(false)).replaceAll(" font-family=\$2'\$1'\$2")
        File(RestrictedTemplate.folder, "$templateId.svg").writeText(svg)

        if (restricted != null) {
            items.add(restricted)
            continue
        }

        val template = known.firstOrNull { it.id == templateId }
            ?: (known.firstOrNull())?.toJson()?.fromJson(object : TypeToken<RestrictedTemplate>() {})?.apply {
                assignId(templateId)
                templateKey = null
            }
            ?: RestrictedTemplate().apply { assignId(templateId) }
        items.add(template)
    }

    entries to items
}
