/*
 * Shows the screen where a user spends credits to unlock an image, a template or template set, a
 * project or a PDF import, or upgrades instead. onCreate copies every intent extra into fields,
 * and onCreateFromBundle then uses those fields to choose the preview, the message text and the
 * buttons. updateCreditInfo runs again whenever a credit-change event arrives, so the balance and
 * the use-credit button stay current. loadPreview waits for the preview view to be laid out, then
 * loads the matching image with Picasso; for templates it retries once with a rebuilt URL if the
 * preview host fails. The public fields are shared with OnSufficientCreditResult, which sets
 * credits and creditUsed and then calls finish; finish posts a cancellation event only when no
 * credit was used.
 */
package com.dorderio.app.activity

import androidx.core.view.isVisible
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.app.network.loadFallback
import com.dorderio.app.utilities.BorderTransformation
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.replaceImageSubPath as withPathPart
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.dorderio.presentations.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlinx.android.synthetic.main.activity_available_credit.*
import kotlin.math.max
import com.dorderio.app.model.LayoutFormatTypeToken

class AvailableCreditActivity : ToolbarActivity() {

    override val layoutRes = R.layout.activity_available_credit
    /**
     * The toolbar title uses the same active icon color; on the JVM the getter is named
     * getToolbarTitleColor, and the suppression lets JvmName sit on an overriding property.
     */
    override val iconTint get() = getIconActiveColor()
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("getToolbarTitleColor")
    override val titleColor get() = getIconActiveColor()

    /**
     * Set from argPdfFlow. It selects the PDF messages, the project taken from argUrlString, and
     * the PDF button labels.
     */
    private var pdfFlow = false
    /**
     * Current balance: read in onCreate, reread on cmdNotifyCreditChanged, and overwritten by
     * OnSufficientCreditResult.
     */
    var credits = 0
    /**
     * Cost of the current item; stays 1 when the intent has no argRequiredCredit. The use-credit
     * button shows only while credits is at least this.
     */
    var requiredCredit = 1
    var previewUrl: String? = null
    var template: Template? = null
    /**
     * Taken from the "item" extra and sent with every use-credit event; when it is 0, finish posts
     * no cancellation event.
     */
    var itemIndex2 = 0
    private var layoutFormat: LayoutFormat? = null
    var project: Project? = null
    var licenseable: Licenseable? = null
    /**
     * Set to true just before finish after credit is spent, so finish skips the cancellation
     * event.
     */
    var creditUsed = false
    /**
     * -1 means no page was chosen: loadPreview treats it as page 0, and OnSufficientCreditResult
     * then sends the whole project.
     */
    var pageIndex = -1

    /**
     * True for any licenseable; otherwise only when there is no template or project, Pro Plus is
     * off and video features are allowed.
     */
    private val isImageOnlyFlow
        get() = licenseable != null || (template == null && project == null && !isProPlusActive && canUseVideoFeatures)

    /**
     * Every extra is read into a field before super.onCreate is called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        pdfFlow = intent.getBooleanExtra("argPdfFlow", false)
        credits = getCreditCount()

        if (intent.hasExtra("argRequiredCredit"))
            requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)

        previewUrl = intent.getStringExtra("argPreviewUrl")

        // The template screens' arguments carry a restricted template as argRestrictedTemplate.
        (intent.getStringExtra("argTemplate") ?: intent.getStringExtra("argRestrictedTemplate"))?.let { json ->
            if (json.startsWith('{') && json.endsWith('}'))
                // Only text wrapped in braces is parsed. RestrictedTemplate is tried first, then
                // plain Template; if both fail, template stays null.
                template = fromJsonOrNull<RestrictedTemplate>(json, TemplateSetTypeToken(), "") ?: fromJsonOrNull<Template>(json, TemplateTypeToken(), "")
        }

        if (intent.hasExtra("argLayoutFormat"))
            layoutFormat = intent.extras?.getExtra("argLayoutFormat", LayoutFormatTypeToken())

        if (intent.hasExtra("argProject")) {
            project = intent.getProjectFromIntent()
        } else if (pdfFlow && intent.hasExtra("argUrlString")) {
            (intent.getStringExtra("argUrlString")?.let {
                // A URL is looked up in prefs under a key ending in that URL to find the saved
                // file path; any other string is used as the path itself, with an empty uri.
                if (it.isUrl)
                    Pair(it, prefs(null).getString("prefsKeyPdfFilePathForUrl_$it"))
                else
                    Pair("", it)
            } ?: Pair("", null)).let {
                val uri = it.first
                val path = it.second

                // A project is built only when a path is known, so a URL with no saved path leaves
                // project null.
                if (!path.isNullOrEmpty())
                    project = Project.createFromUrl(uri, path = path)
            }
        }

        if (intent.hasExtra("argLicenseable"))
            licenseable = intent.extras?.getExtra("argLicenseable", LicenseableTypeToken())

        // The defaults -1 and 0 are kept when the intent lacks these extras.
        pageIndex = intent.getIntExtra("index", pageIndex)
        itemIndex2 = intent.getIntExtra("item", itemIndex2)

        super.onCreate(savedInstanceState)
    }

    /**
     * Applies insets, then sets the preview, message and listeners, and fills in the credit info
     * last.
     */
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        toolbar?.setWindowInsetPaddingSimple(false)
        llTopHalf.setWindowInsetPadding(sides = true, top = 4)
        llBottomHalf.setWindowInsetPadding(sides = true, bottom = 6)

        // Image-only screens show a sample image with a 1dp border first; loadPreview may draw
        // over it later.
        if (isImageOnlyFlow) {
            loadResource(R.drawable.example_image)
                .transform(BorderTransformation(dpToPx(1).toInt()))
                .into(ivPreview)
        }

        (template != null || project != null || licenseable != null).let { hasPreview ->
            if (hasPreview) {
                // A raw PDF keeps its space but stays invisible until loadPreview renders its
                // first page.
                ivPreview.visibility = if (project?.isRawPdf() != true) View.VISIBLE else View.INVISIBLE

                val project = project
                // A project without pages loads them first, and the preview is drawn in the
                // callback.
                if (project != null && project.pages.isEmpty())
                    project.fillPages(this, false) { loadPreview() }
                else
                    loadPreview()
            } else if ((isPdfFlavor || pdfFlow) && !canImportFreePdf) {
                clPreview.isVisible = true
            } else {
                ivPreview.isVisible = true
            }
        }

        val freeTrialDays = getAnnualFreeTrialDays(false)
        val shutterstockCount = getShutterstockCount(defaultIfZero = false)

        if (isImageOnlyFlow) {
            if (!isShutterstockEnabled)
                tvMessage.setText(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
            else if (shutterstockCount > 0)
                tvMessage.text = getQuantityString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, shutterstockCount)
            else
                tvMessage.setText(R.string.unlimited_access_to_over_x_shutterstock_images)
        } else {
            // Here "PDF" means isPdfFlavor or pdfFlow. An edited PDF project gets the PDF editor
            // text. A non-PDF screen, or one with free import, gets the trial or template text. A
            // PDF screen with no template gets the import text. A PDF screen with a template gets
            // the combined PDF and templates text.
            if (project?.let { project -> project.isPdf() && !project.isRawPdf() } == true)
                tvMessage.setText(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads)
            else if ((!isPdfFlavor && !pdfFlow) || template == null || canImportFreePdf)
                if ((!isPdfFlavor && !pdfFlow) || canImportFreePdf) {
                    // For example, 7 trial days with free templates gives the 7-days plural that
                    // wraps the million-images plural. That count is forced to at least 1, so a
                    // count of 0 still reads as 1.
                    if (freeTrialDays > 0 && hasFreeTemplates) {
                        tvMessage.text = getQuantityString(
                            R.plurals.p_s2_for_d1_days, freeTrialDays,
                            getQuantityString(R.plurals.p_million_shutterstock_images, if (shutterstockCount > 1) shutterstockCount else 1)
                        )
                    } else if (hasFreeTemplates) {
                        tvMessage.text = getQuantityString(R.plurals.p_million_shutterstock_images, if (shutterstockCount > 1) shutterstockCount else 1)
                    } else if (freeTrialDays > 0) {
                        tvMessage.text = getQuantityString(R.plurals.p_unlock_all_templates_for_d_days, freeTrialDays)
                    } else {
                        tvMessage.setText(R.string.unlock_all_templates)
                    }
                } else
                    tvMessage.setText(if (isPdfFlavor) R.string.upload_and_edit_everything_with_no_limitations else R.string.import_and_edit_pdfs_with_no_limitations)
            else
                tvMessage.setText(R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations)
        }

        // Dense landscape screens are small enough to need a smaller message font.
        if (isLandscape && displayMetrics.densityDpi <= 320)
            tvMessage.textSize = 16f

        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        llUpgrade.setWindowInsetPaddingSimple(false)

        // The upgrade click gets the image-only flag and the trial days worked out above;
        // bBuyCredit gets 1, while bCredit is later given 0.
        llUpgrade.setOnClickListener(UpgradeClickListener(this, isImageOnlyFlow, freeTrialDays))
        bBuyCredit.setOnClickListener(CreditClickListener(this, 1))

        updateCreditInfo()
    }

    /**
     * Runs on every exit: after the credit was used, on an unlock, or on a plain close. Only a
     * close with nothing spent and a nonzero itemIndex2 posts cmdUseCreditCancelled.
     */
    override fun finish() {
        super.finish()

        if (!creditUsed && itemIndex2 != 0)
            Event("cmdUseCreditCancelled", itemIndex2).postDelayed(0)
    }

    /** The credit balance could not be read: the progress goes and a generic error shows; the credit stays unspent. */
    fun showCreditFailure() {
        setProgressVisibility(View.GONE)
        showGenericErrorToast()
    }

    /**
     * A credit change refreshes the balance and hides the progress; a fetch shows the progress; a
     * Pro unlock closes the screen.
     */
    override fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdNotifyCreditChanged" -> {
                credits = getCreditCount()
                updateCreditInfo()
                setProgressVisibility(View.GONE)
            }
            "cmdNotifyFetchingCredit" -> setProgressVisibility(View.VISIBLE)
            "cmdNotifyProUnlocked" -> finish()
        }
    }

    /**
     * Gravity and visibility are reset on each run because some branches below set START gravity
     * or hide the description, and this method runs again after events.
     */
    private fun updateCreditInfo() {
        tvDisclaimer.gravity = Gravity.CENTER
        tvDescription.gravity = Gravity.CENTER
        tvDescription.isVisible = true

        // The branches are checked in order: licenseable, image-only, multi-page template set,
        // single template, edited PDF project, then PDF import or generic text. A branch that
        // yields "" hides the description and shows only the disclaimer.
        tvDescription.text = when {
            licenseable != null -> getQuantityString(R.plurals.p_unlocking_this_image_forever_will_use_d_credits, requiredCredit)
            isImageOnlyFlow -> {
                tvDisclaimer.setText(R.string.most_images_use_1_credit)
                tvDisclaimer.isVisible = true
                tvDescription.isVisible = false
                ""
            }
            (template as? RestrictedTemplate)?.pages?.let { it.size > 1 } == true -> getQuantityString(R.plurals.p_unlocking_this_whole_set_of_templates_forever_will_use_d_credits, requiredCredit)
            template != null -> getQuantityString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, requiredCredit)
            project?.let { project -> project.isPdf() && !project.isRawPdf() } == true -> formatString(R.string.required_d, requiredCredit)
            else -> {
                if (pdfFlow && !canImportFreePdf) {
                    // 10 is both the plural quantity and the pages-per-credit number in the
                    // disclaimer.
                    val itemsPerCredit = 10
                    tvDisclaimer.text = getQuantityString(
                        if (isPdfFlavor) R.plurals.p_each_d_page_upload_uses_a_credit
                        else R.plurals.p_each_d_page_import_uses_a_credit,
                        itemsPerCredit
                    )
                    tvDisclaimer.isVisible = true

                    getQuantityString(
                        if (isPdfFlavor) R.plurals.p_uploading_and_editing_everything_in_this_pdf_will_use_d_credits
                        else R.plurals.p_importing_this_pdf_will_use_d_credits, requiredCredit
                    )
                } else {
                    tvDisclaimer.text = when {
                        (isPdfFlavor || pdfFlow) && !canImportFreePdf -> {
                            tvDisclaimer.gravity = Gravity.START
                            // 10, 11 and 20 fill in the page ranges of the tiered text.
                            formatString(
                                if (isPdfFlavor) R.string.each_d1_page_upload_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc
                                else R.string.each_d1_page_import_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc,
                                10, 11, 20
                            )
                        }
                        hasFreeTemplates -> getTextResource(R.string.most_images_use_1_credit)
                        else -> getQuantityString(
                            R.plurals.p_most_templates_use_d_credits,
                            if (microApp == MicroApp.PRES) 2 else 1
                        )
                    }
                    tvDisclaimer.isVisible = true
                    tvDescription.isVisible = false
                    ""
                }
            }
        }

        // The balance is pluralized by credits and rendered from HTML, with the orange color
        // passed as a hex string.
        tvCredit.text = getQuantityString(R.plurals.p_you_have_d_credits, credits, formatColorHex(getColorRes(R.color.orange, this))).toHtml()

        // For example, 0 credits with 1 required hides the button; with 3 credits and 2 required
        // it shows, with a label that depends on what is being unlocked.
        if (credits < requiredCredit) {
            bCredit.visibility = View.GONE
        } else {
            bCredit.text = when {
                licenseable != null -> getTextResource(R.string.unlock_image)
                template != null -> getTextResource(R.string.unlock_template)
                ((!pdfFlow && (!isPdfFlavor || itemIndex2 == 0)) || canImportFreePdf) -> getTextResource(R.string.use_credit)
                else -> getTextResource(if (isPdfFlavor) R.string.upload_to_edit_everything else R.string.import_and_edit)
            }

            bCredit.setOnClickListener(CreditClickListener(this, 0))

            bCredit.isVisible = true
        }
    }

    /**
     * Works out the image size first, then loads the image after layout so the view's real width
     * and height can be used.
     */
    private fun loadPreview() {
        // A raw PDF has no page image yet. Otherwise -1 becomes page 0, and an index past the end
        // gives null.
        val projectPage = project?.let { project ->
            if (project.isRawPdf())
                null
            else
                project.pages.getOrNull(max(pageIndex, 0))
        }

        // Size comes from the licenseable thumb, then the layout format, then the page; 0 when
        // none is known.
        val imageWidthDouble = licenseable?.thumbSize?.let { it.currentWidth.toDouble() } ?: layoutFormat?.width?.toDouble() ?: projectPage?.width?.toDouble() ?: 0.0
        val imageHeightDouble = licenseable?.thumbSize?.let { it.currentHeight.toDouble() } ?: layoutFormat?.height?.toDouble() ?: projectPage?.height?.toDouble() ?: 0.0
        // These are vars because a successful licenseable load replaces them with the size of the
        // larger image.
        var imageWidth = imageWidthDouble?.toInt() ?: 0
        var imageHeight = imageHeightDouble?.toInt() ?: 0

        ivPreview.onLaidOut {
            val width = this.width
            val height = this.height

            // Adds the border and fits the image to the laid out view, keeping the longer side
            fun RequestCreator.transformForSize() {
                transform(BorderTransformation(dpToPx(1).toInt()))
                // A wide image fits the view width, anything else fits the height, and a view with
                // no size falls back to screen size. For example, an 800x600 image in a 300px-wide
                // view becomes resize(300, 0).
                if (width > 0 && imageWidth > imageHeight)
                    resize(width, 0)
                else if (height > 0)
                    resize(0, height)
                else resizeToScreen()
            }

            val project = project

            // A raw PDF loads its pages and renders page 0 in small size; a null result hides the
            // view and shows the clPreview placeholder.
            if (project != null && project.isRawPdf()) {
                project.fillPages(this@AvailableCreditActivity, false) { project ->
                    if (project != null) {
                        this@AvailableCreditActivity.render(
                            project,
                            pageIndex = 0,
                            target = this,
                            size = RenderSize.SMALL
                        ) { creator, _ ->
                            creator.transformForSize()
                            creator
                                .noPlaceholder()
                                .error(R.drawable.example_template)
                            // The sample image is cleared so it does not stay visible under the
                            // rendered page.
                            ivPreview.setImageDrawable(null)
                            visibility = View.VISIBLE
                        }
                    } else {
                        visibility = View.GONE
                        clPreview.isVisible = true
                    }
                }
            } else {
                val priority = Picasso.Priority.HIGH

                val template = template

                // URL sources are tried in this order: previewUrl, licenseable thumbnail, the
                // template-set page at pageIndex (a pageIndex of -1 finds no page and falls
                // through), the template image, then the project page.
                val url = previewUrl
                    ?: licenseable?.thumbUrl
                    ?: (template as? RestrictedTemplate)?.let { it.pages.getOrNull(pageIndex)?.imageUrl(it, imageWidthDouble, imageHeightDouble, false, 4.0) }
                    ?: template?.imageUrl(imageWidthDouble, imageHeightDouble)
                    ?: projectPage?.imageUrl(imageWidthDouble, imageHeightDouble, 4.0)

                val creator = loadPath(url, priority)

                ivPreview.isVisible = true

                creator.transformForSize()

                // Templates always end up visible, showing the error drawable if loading fails,
                // and get one retry when the failed URL is on a known preview host.
                if (template != null) {
                    creator
                        .error(if (isImageOnlyFlow) R.drawable.example_image else R.drawable.example_template)
                        .into(this, this, this) { success ->
                            visibility = View.VISIBLE

                            // The preview host failed, so retry with a freshly built template image URL
                            if (!success && AppInfo.previewHosts.values.any { url != null && url.startsWith(it) }) {
                                // When previewUrl was given there is nothing to rebuild, so no
                                // retry is made; otherwise the same URL is built with the flag set
                                // to true.
                                val fallbackUrl = if (previewUrl != null) null
                                else (template as? RestrictedTemplate)?.let { it.pages.getOrNull(pageIndex)?.imageUrl(it, imageWidthDouble, imageHeightDouble, true, 4.0) }
                                    ?: template.imageUrl(imageWidthDouble, imageHeightDouble, true)

                                if (fallbackUrl != null) {
                                    val loadImageFallback = loadPath(fallbackUrl, priority)
                                    loadImageFallback.transformForSize()
                                    loadImageFallback
                                        .error(if (isImageOnlyFlow) R.drawable.example_image else R.drawable.example_template)
                                        .into(this, context) { fallbackSuccess ->
                                            if (url != null && fallbackSuccess)
                                                // loadFallback is called with both URLs only after
                                                // the retry succeeds.
                                                this@AvailableCreditActivity.loadFallback(url, fallbackUrl)
                                        }
                                }
                            }
                        }
                } else {
                    // For other previews, success shows the view; failure hides it and shows
                    // clPreview.
                    creator
                        .into(this, this@AvailableCreditActivity) { success ->
                            if (success) {
                                this@onLaidOut.visibility = View.VISIBLE

                                // Once the thumbnail is shown, a licenseable loads a larger
                                // version over it.
                                licenseable?.let { licenseable ->
                                    val largeVersion = licenseable.getBestLargeVersion()
                                    // The size comes from the best large version, or else from the
                                    // thumbnail; when both are missing, the earlier size is kept.
                                    val size = largeVersion?.size ?: licenseable.thumbSize

                                    if (size != null) {
                                        imageWidth = size.currentWidth.toInt()
                                        imageHeight = size.currentHeight.toInt()
                                    }

                                    // The larger URL is the large version's URL, or else the
                                    // licenseable URL with its path part replaced by "/tab/".
                                    val largerUrl = largeVersion?.url ?: licenseable.url?.withPathPart("/tab/")
                                    val thumbCreator = loadPath(largerUrl, priority)
                                        .transform(BorderTransformation(dpToPx(1).toInt()))

                                    // With a known size, the larger image is scaled along its
                                    // longer side and cropped from the top-left.
                                    if (imageWidth > 0 && imageHeight > 0) {
                                        if (imageWidth > imageHeight)
                                            thumbCreator.resize(width, 0)
                                        else
                                            thumbCreator.resize(0, height)

                                        val largeCreator = thumbCreator
                                        // This code runs inside the success branch, so the
                                        // placeholder is the thumbnail already shown, and the swap
                                        // does not flash.
                                        val placeholder = if (success) ivPreview?.drawable
                                        else createPlaceholder(Size(imageWidth, imageHeight), null)
                                        val croppedCreator = largeCreator
                                            .withPlaceholder(placeholder, true)
                                            .centerCrop(Gravity.START.or(Gravity.TOP))
                                        ivPreview?.let { croppedCreator.into(it) }
                                    } else {
                                        // Size unknown, so fetch the bitmap first to measure it
                                        loadPath(largerUrl, priority).fetch(this) { _, bitmap ->
                                            if (bitmap != null) {
                                                val fittedSize = Licenseable.ImageVersion.resolveSize(
                                                    bitmap,
                                                    Size(ivPreview.width, ivPreview.height),
                                                    this@AvailableCreditActivity.licenseable
                                                )
                                                val largeCreator = loadPath(largerUrl, Picasso.Priority.HIGH)
                                                val placeholder = if (success) ivPreview?.drawable
                                                else createPlaceholder(fittedSize, null)
                                                val croppedCreator = largeCreator
                                                    .withPlaceholder(placeholder, true)
                                                    .resizeTo(fittedSize.currentWidth, fittedSize.currentHeight)
                                                    .centerCrop(Gravity.START.or(Gravity.TOP))
                                                ivPreview?.let { croppedCreator.into(it) }
                                            }
                                        }
                                    }
                                }
                            } else {
                                this@onLaidOut.visibility = View.GONE
                                clPreview.isVisible = true
                            }
                        }
                }
            }
        }
    }
}
