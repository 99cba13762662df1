/*
 * Shows a payment screen for licensing one or more media items, with a large header image of the
 * current item above its description, price and payment fields. Launch extras set the brand kit
 * context and picking flow before the base class's onCreate runs. onCreateFromBundle wires the
 * window-inset listener and sets which views are visible, then show draws the current item. show
 * first loads a thumbnail from the offline cache and then a larger version, and keeps the
 * content's minimum height in step with the image height through the shared inset and height
 * fields. After a license is bought, sendLicensed posts an element-selected event carrying the
 * first licensed asset.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.shutterstockQuota as getShutterstockQuota
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.setShowCompanyAssets
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.fitSize as transformedToMaxBounds
import com.dorderio.app.utilities.replaceImageSubPath as withSizePath
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.isLargeScreen
import com.dorderio.core.base.resPlurals
import com.dorderio.core.base.resString
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.fetch
import com.dorderio.core.util.into
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.stripe.android.view.CardMultilineWidget

import java.util.concurrent.CancellationException

import kotlin.math.max

import org.json.JSONObject

@StabilityInferred(parameters = 0)
class MediaLicensePaymentActivity : LicensePaymentActivity() {
    /** A large screen gets the larger image versions. */
    private val largeScreen: Boolean get() = isLargeScreen

    /** The id of the picker that opened this screen (its "text" extra), as the picked element's event text. */
    private val eventData: String? get() = intent.getStringExtra("text")

    /**
     * Every overridden view is resolved through cachedView and cast. If the layout lacks the id,
     * cachedView returns null and the cast throws.
     */
    override val addToAssetsButton: Button
        get() = cachedView(ViewIds.bContext) as Button

    override val secondaryButton: Button
        get() = cachedView(ViewIds.bBuyCredit) as Button

    override val upgradeButton: Button
        get() = cachedView(ViewIds.bOrder) as Button

    override val priceContainer: LinearLayout
        get() = cachedView(ViewIds.llOrderTotal) as LinearLayout

    override val summaryView: TextView
        get() = cachedView(ViewIds.tvPrice) as TextView

    override val paymentLayout: TextInputLayout
        get() = cachedView(ViewIds.tilPaymentMethod) as TextInputLayout

    override val cardNumberField: TextInputEditText
        get() = cachedView(ViewIds.etPaymentMethod) as TextInputEditText

    override val cardWidget: CardMultilineWidget
        get() = cachedView(ViewIds.cardInput) as CardMultilineWidget

    override val creditsText: TextView
        get() = cachedView(ViewIds.tvAvailableCredits) as TextView

    /**
     * Each list item type uses the same media item layout, whatever the type argument is.
     */
    override val layoutRes = R.layout.activity_media_license_payment

    override fun getItemLayout(type: Int) = R.layout.item_licenseable_media

    override fun createViewHolder(type: Int, view: View) = LicensePayment.ViewHolder(this, view)

    /**
     * The setter stores the value in brandKitContext. It toggles company-asset visibility only
     * when no context came from the launch intent.
     */
    var context: BrandKitContext
        get() = brandKitContext
        set(value) {
            brandKitContext = value

            if (launchBrandKitContext == null)
                setShowCompanyAssets(value.isCompany)
        }

    /**
     * This is null when the extra is missing or its ordinal is out of range.
     */
    var launchBrandKitContext: BrandKitContext? = null
    override var brandKitContext: BrandKitContext = BrandKitContext.assetsContext
    var pickingFlow: MediaPickingFlow? = null

    /**
     * Views are keyed by id and kept for the activity's lifetime.
     */
    val viewCache = LinkedHashMap<Int, View>()

    // Views are looked up once and then served from the cache
    fun cachedView(id: Int): View? {
        // Only non-null results are cached, so an id that is absent from the layout is searched
        // for again on every call.
        var view = viewCache[id]

        if (view == null) {
            view = findViewById(id)

            if (view != null)
                viewCache[id] = view
        }

        return view
    }

    /**
     * If the changed license is the one on display and the list is not empty, the first
     * licenseable is shown again. This also makes that item the current one.
     */
    override fun setLicenseOwned(licenseId: String, isLicenseOwned: Boolean) {
        super.setLicenseOwned(licenseId, isLicenseOwned)

        if (initialLicenseable?.licenseId == licenseId && licenseables.isNotEmpty())
            show(licenseables.first())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The default of -1 makes getOrNull return null, so a missing extra leaves no launch
        // context. An extra of 0 picks the first enum constant.
        launchBrandKitContext = intent.getIntExtra("argBrandKitContext", -1).let { BrandKitContext.values().getOrNull(it) }
        // The setter runs here, but launchBrandKitContext is already set, so setShowCompanyAssets
        // is skipped.
        launchBrandKitContext?.let { context = it }

        if (intent.hasExtra("argMediaPickingFlow"))
            // valueOf throws IllegalArgumentException if the string names no MediaPickingFlow
            // constant.
            pickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra("argMediaPickingFlow")!!)

        // The context and picking flow are set before super.onCreate runs.
        super.onCreate(savedInstanceState)
    }

    /**
     * This is set to true when the current item's image loads, and reset whenever a list item is
     * clicked.
     */
    var imageLoaded = false
    /**
     * These values are shared by the inset listener, the coordinator layout callback and the image
     * callbacks. Each of them computes the content's minimum height as containerHeight -
     * toolbarHeight - systemBottomInset, for example 2000 - 210 - 100 = 1790.
     */
    var systemTopInset = 0
    var systemBottomInset = 0
    var containerHeight = 0
    var toolbarHeight = 0

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        (cachedView(ViewIds.ivImage) as ImageView).transitionName = intent.getStringExtra("argTransitionName") ?: licenseables.lastOrNull()?.licenseId

        // This starts as the action bar height until the image has been laid out and can raise it.
        toolbarHeight = ToolbarActivity.actionBarHeight

        (cachedView(ViewIds.sv) as NestedScrollView).setOnApplyWindowInsets { originalInsets ->
            systemTopInset = originalInsets.systemWindowInsetTop
            // A negative top margin equal to the status bar inset pulls the image up under the
            // status bar.
            systemBottomInset = originalInsets.systemWindowInsetBottom

            ((cachedView(ViewIds.ivImage) as ImageView).layoutParams as ViewGroup.MarginLayoutParams).topMargin = -systemTopInset
            (cachedView(ViewIds.ivImage) as ImageView).requestLayout()

            // The scrim height follows the top inset.
            updateScrimHeight(systemTopInset)

            // containerHeight stays 0 until show's layout callback has run. Before that, this
            // callback leaves the minimum height to show.
            if (containerHeight > 0)
                (cachedView(ViewIds.llContent) as LinearLayout).minimumHeight = containerHeight - toolbarHeight - systemBottomInset
        }

        // A single item hides the list. With several items, the list stands in for the shared
        // description and product price.
        if (licenseables.size < 2)
            recyclerView.visibility = View.GONE
        else {
            (cachedView(ViewIds.tvDescription) as TextView).visibility = View.GONE
            (cachedView(ViewIds.tvProductPrice) as TextView).visibility = View.GONE
        }

        // With no credits and nothing to pay, the description is shown again to carry the upsell,
        // even when there are several items.
        if (!isCreditsEnabled && totalPrice <= 0.0) {
            (cachedView(ViewIds.tvDescription) as TextView).visibility = View.VISIBLE
            (cachedView(ViewIds.tvProductPrice) as TextView).visibility = View.GONE
            collapsingToolbarLayout?.title = resString(R.string.shutterstock_premium_image)
        }

        // Nothing is drawn when there is no initial licenseable.
        show(initialLicenseable ?: return)
    }

    /**
     * show makes the item current. Late image callbacks compare initialLicenseable with item so
     * that results for an item no longer on display are dropped.
     */
    fun show(item: Licenseable) {
        initialLicenseable = item

        // Plain description when paying, otherwise an upsell, preceded by the description for a single item
        (cachedView(ViewIds.tvDescription) as TextView).text = when {
            // Otherwise an upsell is built. When no item has businessUpsell, a "get pro plus | "
            // prefix is added. A positive quota picks the plural string for that quota. A single
            // item with a non-empty description puts the description first, followed by three line
            // breaks.
            isCreditsEnabled || totalPrice > 0.0 ->
                item.description

            else -> {
                val isShutterstockContent = licenseables.any { it.businessUpsell }
                val quota = getShutterstockQuota(isShutterstockContent)

                "${if (isShutterstockContent) "" else resString(R.string.get_pro_plus) + " | "}${when {
                    !isShutterstockEnabled ->
                        resString(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
                    quota > 0 ->
                        resPlurals(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, quota)
                    else ->
                        resString(R.string.unlimited_access_to_over_x_professional_shutterstock_images)
                }}".let { shutterstockUpsell ->
                    item.description
                        ?.takeIf { licenseables.size < 2 && it.isNotEmpty() }
                        ?.let { "$it\n\n\n$shutterstockUpsell" }
                        ?: shutterstockUpsell
                }
            }
        }

        (cachedView(ViewIds.tvProductPrice) as TextView).text = summaryView.text

        // This is captured by the lambdas below and filled in by the coordinator layout callback
        // before any image is requested.
        var coordinatorWidth = 0

        // On success for the current item, once the image is laid out, toolbarHeight becomes the
        // image height with a floor of top inset plus action bar. An image 900 high with a 60
        // inset and a 150 action bar gives 900, while an image 100 high gives 210.
        val updateContentHeight: MediaLicensePaymentActivity.(Boolean) -> Unit = { success ->
            if (success && initialLicenseable == item) {
                imageLoaded = true

                (cachedView(ViewIds.ivImage) as ImageView).onLaidOut {
                    toolbarHeight = max(height, systemTopInset + ToolbarActivity.actionBarHeight)
                    (cachedView(ViewIds.llContent) as LinearLayout).minimumHeight = containerHeight - toolbarHeight - systemBottomInset
                }
            }
        }

        // This second stage runs after the thumbnail attempt, whether it succeeded or not. It then
        // loads the best large version into the same view.
        val updateContentHeightAndLoadLargerVersion: MediaLicensePaymentActivity.(Boolean) -> Unit = { success ->
            if (initialLicenseable == item) {
                updateContentHeight(success)

                val largeVersion = item.getBestLargeVersion()
                // The bounds are the coordinator width by three quarters of the container height,
                // so a 1080×2000 container gives 1080×1500.
                val size = (largeVersion?.size ?: item.thumbSize)?.transformedToMaxBounds(Size(coordinatorWidth, containerHeight * 3 / 4))
                // Without a large version, the item URL gets the "/web/" size path on large
                // screens and "/tab/" on others.
                val url = largeVersion?.url ?: item.url?.withSizePath(if (largeScreen) "/web/" else "/tab/")

                // On success, the thumbnail's drawable is kept as the placeholder so the image
                // does not blank out. After a failure, a placeholder of the fitted size is drawn
                // instead.
                if (size != null && size.currentWidth > 0f && size.currentHeight > 0f) {
                    loadAsap(url, Picasso.Priority.HIGH)
                        .withPlaceholder(
                            if (success) (cachedView(ViewIds.ivImage) as ImageView).drawable
                            else placeholderDrawable(this@MediaLicensePaymentActivity, size, null),
                            true
                        )
                        .resizeTo(size.currentWidth, size.currentHeight)
                        .centerCrop(Gravity.TOP or GravityCompat.START)
                        .into(cachedView(ViewIds.ivImage) as ImageView, this) { updateContentHeight(it) }
                } else {
                    // Without known bounds the bitmap is fetched first to work out its size
                    loadAsap(url, Picasso.Priority.HIGH).fetch(this@MediaLicensePaymentActivity) { _, bitmap ->
                        if (bitmap != null) {
                            // The size is resolved from the fetched bitmap. When the bitmap is
                            // null, nothing further is loaded.
                            val fittedSize = Licenseable.ImageVersion.resolveSize(bitmap, Size(coordinatorWidth, containerHeight * 3 / 4), item)

                            loadAsap(url, Picasso.Priority.HIGH)
                                .withPlaceholder(
                                    if (success) (cachedView(ViewIds.ivImage) as ImageView).drawable
                                    else placeholderDrawable(this, fittedSize, null),
                                    true
                                )
                                .resizeTo(fittedSize.currentWidth, fittedSize.currentHeight)
                                .centerCrop(Gravity.TOP or GravityCompat.START)
                                .into(cachedView(ViewIds.ivImage) as ImageView, this) { updateContentHeight(it) }
                        }
                    }
                }
            }
        }

        // Loading waits for the coordinator's first layout, because the fit bounds depend on its
        // size. Without a coordinator layout, no image is loaded.
        coordinatorLayout?.onLaidOut {
            coordinatorWidth = width
            containerHeight = height
            (cachedView(ViewIds.llContent) as LinearLayout).minimumHeight = containerHeight - toolbarHeight - systemBottomInset

            // This recomputes toolbarHeight from the image view's current height before any new
            // image arrives.
            updateContentHeight(true)

            val size = item.thumbSize?.transformedToMaxBounds(Size(coordinatorWidth, containerHeight * 3 / 4))
            // An explicit thumbUrl wins over the best thumbnail version chosen for the screen
            // size.
            val url = item.thumbUrl ?: item.getBestThumbVersion(largeScreen)?.url

            // The thumbnail is expected to be cached already, so it is only looked up offline
            if (size != null && size.currentWidth > 0f && size.currentHeight > 0f) {
                // Success or failure both lead on to the large-version load through the completion
                // callback.
                loadAsap(url, Picasso.Priority.HIGH)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .withPlaceholder(placeholderDrawable(this@MediaLicensePaymentActivity, size, null), true)
                    .resizeTo(size.currentWidth, size.currentHeight)
                    .centerCrop(Gravity.TOP or GravityCompat.START)
                    .into(cachedView(ViewIds.ivImage) as ImageView, this@MediaLicensePaymentActivity) { updateContentHeightAndLoadLargerVersion(it) }
            } else {
                // The bitmap is fetched only to learn its size, then shown from the cache. If it
                // is null, the large-version stage still runs with success set to false.
                loadAsap(url, Picasso.Priority.HIGH).fetch(this@MediaLicensePaymentActivity) { _, bitmap ->
                    if (bitmap != null) {
                        val fittedSize = Licenseable.ImageVersion.resolveSize(bitmap, Size(coordinatorWidth, containerHeight * 3 / 4), item)

                        loadAsap(url, Picasso.Priority.HIGH)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .withPlaceholder(placeholderDrawable(this@MediaLicensePaymentActivity, fittedSize, null), true)
                            .resizeTo(fittedSize.currentWidth, fittedSize.currentHeight)
                            .centerCrop(Gravity.TOP or GravityCompat.START)
                            .into(cachedView(ViewIds.ivImage) as ImageView, this@MediaLicensePaymentActivity) { updateContentHeightAndLoadLargerVersion(it) }
                    } else
                        updateContentHeightAndLoadLargerVersion(false)
                }
            }
        }
    }

    /**
     * imageLoaded is reset even when the clicked item is already shown. The image reload and the
     * menu refresh happen only when the item changes.
     */
    override fun onItemClick(position: Int, v: View) {
        imageLoaded = false

        // The cast throws if the item at that position is not a Licenseable.
        val licenseable = items[position] as Licenseable

        if (initialLicenseable != licenseable) {
            show(licenseable)
            invalidateOptionsMenu()
        }
    }

    override fun sendLicensed(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, isOperationLaunched: Boolean) {
        // The base class does its handling first. An event is posted only when the operation was
        // launched.
        super.sendLicensed(assetsByLicenseId, assets, joParams, isOperationLaunched)

        if (isOperationLaunched) {
            var error: Throwable? = null

            try {
                // getValue and first() throw when the first licensed id has no assets, or when the
                // list is empty. Such errors are caught below and end in a toast.
                Event(
                    "cmdBrandKitElementSelected",
                    eventData,
                    thumbUrl = initialLicenseable?.thumbUrl ?: initialLicenseable?.getBestThumbVersion(largeScreen)?.url,
                    asset = assetsByLicenseId.getValue(licensed.first().licenseId).first(),
                    brandKitContext = launchBrandKitContext,
                    pickingFlow = pickingFlow
                ).postDelayed(500L)
            } catch (t: Throwable) {
                error = t

                // Cancellation is rethrown, so it is neither logged nor shown as an error.
                if (t is CancellationException)
                    throw t

                logException(6, t)
            }

            // The error toast appears only after a non-cancellation failure has been logged.
            if (error != null)
                toastError(this)
        }
    }
}
