/*
 * Drives a print-order screen for some or all pages of a project. onCreate restores the order, its
 * options and the selected page indices from saved state or the intent. onCreateFromBundle wires
 * the option lists and pickers, then either rebinds a restored order or starts requestOrder, which
 * reloads the project or checks printability as needed before asking the server for an order.
 * Every change to the order ends in bindOrder, which repairs invalid choices, redraws every option
 * and refreshes the price; product type changes go back through requestOrder, and other
 * server-side changes are PUT via update. printOrder and printOptions are the shared state, saved
 * across recreation under the same keys onCreate reads.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.PrintOrderItem
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.deviceLocale
import com.dorderio.app.utilities.getAnnualFreeTrialDays
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.app.utilities.getPlaceholderDrawable
import com.dorderio.app.utilities.getProjectFromIntent
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.fetchProject as launchRequest
import com.dorderio.app.utilities.simCountryCodeCallback as mayApplyCallback
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userCountry
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.backgroundDarkColor
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.recycler.ActivityNestedRecycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.surfaceColor
import com.dorderio.core.base.getBackgroundDarkColor
import com.dorderio.core.base.getBackgroundColor
import com.dorderio.core.base.getSurfaceColor
import com.dorderio.core.base.colorOrNull
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getJson
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.mainContext
import com.dorderio.core.util.putJson
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.view.IconPopupMenu
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.activity_order_print.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

class OrderPrintActivity : Hilt_OrderPrintActivity() {

    lateinit var sizeRepository: SizeRepository
    private lateinit var productRecycler: PrintOptionSelection
    private lateinit var subProductRecycler: PrintOptionSelection
    /**
     * True only while bindOrder removes, rebuilds and checks the size buttons; it is public so
     * code watching rgSize can tell those programmatic checks from the user's.
     */
    var isUpdatingSizes: Boolean = false
    private lateinit var coatingTypeRecycler: PrintOptionSelection

    lateinit var project: Project
    /**
     * Indices into project.pages that are to be printed, in the order onCreate resolved them.
     */
    lateinit var pages: IntArray
    /**
     * Sizes used by the last bindOrder; the size buttons are rebuilt only when the new list
     * differs from this one by equality.
     */
    private var lastSizes: List<String>? = null
    /**
     * Set once a result has been given, so finish() does not replace it with RESULT_CANCELED.
     */
    var resultSet: Boolean = false

    var printOptions: PrintOptions? = null
    var printOrder: PrintOrder? = null

    /**
     * Fills a JSON object with diagnostics: the project id, every page id, the format and, for
     * each index in pages, a one-based entry, all joined with commas. For example, selected index
     * 0 titled "Cover" reads "1 - (Cover) " followed by width, "x", height and unit; an untitled
     * page leaves out the parenthesised part.
     */
    val printDebugInfo: (JSONObject) -> Unit = { joData ->
        joData.put("reason", "request_new_print_size")
            .put("project_id", project.encodedId)
            .put("page_ids", JSONArray().apply {
                for (page in project.pages)
                    put(page.id)
            })
        joData.put("project_format", project.getFormat())
            .put("print_pages", project.pages.mapIndexedNotNull { i, page ->
                if (pages.contains(i))
                    "${i + 1} - ${if (page.title.isNotEmpty()) "(${page.title}) " else ""}${page.width}x${page.height}${page.unit}"
                else
                    null
            }.joinToString())
    }

    val repository: Repository = Dorderio.repository

    /**
     * One row of options of a single type, with its label hidden while it has no items. Empty
     * strings are placeholders that show only a blank image and ignore clicks; bindOrder supplies
     * three of them to reserve the layout before an order exists.
     */
    inner class PrintOptionSelection(
        val type: PrintOptions.Type,
        val tvLabel: TextView,
        recyclerView: RecyclerView
    ) : ActivityNestedRecycler<String>(this@OrderPrintActivity, recyclerView) {

        /**
         * Set by setItems before the items reach the adapter, and read by each ViewHolder once,
         * when it is created.
         */
        var lineCount = 1

        init {
            initSingleSelection(null)
            initAdapter()
        }

        override fun isRefreshable() = false

        /**
         * One option at a time is chosen; the rows mark it from the order itself (ViewHolder.bind),
         * so only the row of [selected], when given, is drawn again.
         */
        private fun initSingleSelection(selected: String?) {
            selected?.let { items.indexOf(it) }?.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
        }

        override fun getItemLayoutId(viewType: Int) = R.layout.item_print_option

        /**
         * A product type starts requestOrder again, because a new product brings other options and
         * prices from the server. Sub product and coating only change the local order; rebinding
         * then re-checks the colour, which is looked up by sub product, and the paper type, which
         * is looked up by coating.
         */
        override fun onItemClick(position: Int, v: View) {
            val selected = items[position] as String

            if (selected.isNotEmpty()) {
                trackOptionSelected(type, selected)

                when (type) {
                    PrintOptions.Type.PRODUCT_TYPE -> {
                        requestOrder(selected)
                    }
                    PrintOptions.Type.SUB_PRODUCT_TYPE -> {
                        printOrder?.subProductType = selected
                        printOrder?.let { bindOrder(it, printOptions) }
                    }
                    PrintOptions.Type.COATING_TYPE -> {
                        printOrder?.coatingType = selected
                        printOrder?.let { bindOrder(it, printOptions) }
                    }
                    else -> throw IllegalStateException("Impossible")
                }
            }
        }

        override fun setItems(items: Collection<String>?) {
            // Option names that wrap onto a second line need two lines for every item
            lineCount = if (items?.any { it.isNotEmpty() && type.format(it, printOrder?.countryCode, it)?.contains(' ') == true } == true)
                2
            else
                1

            super.setItems(items)

            // The label is shown only when there are items; the change is made through launchMain
            // on the activity's lifecycle scope.
            this@OrderPrintActivity.lifecycleScope.launchMain {
                tvLabel.visibility = if (items.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        fun onEmpty() = Unit

        fun createHeaderHolder(viewType: Int, view: View): Nothing = throw IllegalStateException()

        override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<String> = ViewHolder(v)

        inner class ViewHolder(v: View) : RecyclerViewHolder<String>(this@PrintOptionSelection, v) {
            val imageView: android.widget.ImageView = v.findViewById(R.id.ivImage)
            val nameView: TextView = v.findViewById<TextView>(R.id.tvName).apply {
                setLines(this@PrintOptionSelection.lineCount)
            }

            // For a real item, the image path depends on the type, and the row is marked selected
            // when the item equals the order's current value of that type. A sub product image
            // combines the product type and the item with spaces as hyphens, so product "flyer"
            // with item "folded half" loads the image named "flyer-folded-half". Without a product
            // type, a sub product row returns before any image or text is set.
            override fun bind(position: Int, item: String) {
                val imageUrl: String

                if (item.isNotEmpty()) {
                    val selected: String?

                    when (type) {
                        PrintOptions.Type.PRODUCT_TYPE -> {
                            imageUrl = "https://static.printshop.example/assets/img/print/print-products/$item.png"
                            selected = printOrder?.productType
                        }
                        PrintOptions.Type.SUB_PRODUCT_TYPE -> {
                            val productType = printOrder?.productType ?: return
                            imageUrl = "https://static.printshop.example/assets/img/print/sub-product-types/$productType-${item.replace(' ', '-')}.png"
                            selected = printOrder?.subProductType
                        }
                        PrintOptions.Type.COATING_TYPE -> {
                            imageUrl = "https://static.printshop.example/assets/img/print/coating-types/$item.png"
                            selected = printOrder?.coatingType
                        }
                        else -> throw IllegalStateException("Impossible")
                    }

                    itemView.isSelected = item == selected
                } else
                    imageUrl = ""

                if (item.isNotEmpty()) {
                    nameView.text = type.format(item, printOrder?.countryCode, item)

                    loadImage(imageUrl, imageView, modification = { request ->
                        request.placeholder(
                            getPlaceholderDrawable(
                                this@OrderPrintActivity,
                                Size(100, 100),
                                getBackgroundDarkColor(this@OrderPrintActivity)
                            )
                        )
                    })
                } else {
                    // Placeholder rows get the placeholder drawable straight away instead of
                    // loading an image.
                    imageView.setImageDrawable(
                        getPlaceholderDrawable(
                            this@PrintOptionSelection.activity,
                            Size(100, 100),
                            getBackgroundDarkColor(this@OrderPrintActivity)
                        )
                    )
                }
            }
        }
    }

    /**
     * project, printOrder, printOptions and pages are assigned before super.onCreate, so they are
     * already set if the base class calls into this activity during it. For the order and the
     * options, saved state is preferred over the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val project = intent.getProjectFromIntent() ?: Project()
        this.project = project
        this.printOrder = savedInstanceState?.getJson("argPrintOrder", PrintOrderTypeToken()) ?: intent.extras?.getJson("argPrintOrder", PrintOrderExtraTypeToken())
        this.printOptions = savedInstanceState?.getJson("argOptions", PrintOptionsTypeToken()) ?: intent.extras?.getJson("argOptions", PrintOptionsExtraTypeToken())
        var containsError = false
        // Each page id of the order is mapped to its index in the project; an unknown id is
        // logged, flagged and dropped. For example, project page ids [a, b, c] and order ids [c,
        // x] give pages [2] and an error. Without order page ids, the intent's page array is used,
        // and without that every page index; an empty id list yields an empty array, not the
        // fallback.
        this.pages = printOrder?.project?.pageIds?.mapNotNull { id ->
            val index = project.pages.indexOfFirst { it.id == id }

            if (index > -1)
                index
            else {
                val message = "Print page inconsistency: Ordering ${printOrder!!.project!!.pageIds!!.joinToString()}, but missing $id from project"

                logException(Exception(message))

                containsError = true
                null
            }
        }?.toIntArray() ?: intent.getIntArrayExtra("argPrintPages") ?: project.pages.indices.toList().toIntArray()

        super.onCreate(savedInstanceState)

        setTitle("")

        // When any ordered page was missing, the feedback form opens with OrderPrintFinishAction
        // as its send-or-cancel action, while pages keeps the indices that were found.
        if (containsError)
            showFeedbackForm(
                initialText = com.dorderio.core.base.string(R.string.terrible_failure),
                onSendOrCancel = OrderPrintFinishAction(this)
            )

        // Logged only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
            Analytics.logEvent("Order print opened", true, true)
    }

    override fun onEventMainThread(event: Event) {
        // Unlocking pro replaces the trial or upgrade label that onCreateFromBundle may have put
        // on bContinue.
        when (event.command) {
            "cmdNotifyProUnlocked" -> bContinue.setText(R.string.review_and_checkout)
        }
    }

    override val layoutRes get() = R.layout.activity_order_print

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        productRecycler = PrintOptionSelection(PrintOptions.Type.PRODUCT_TYPE, tvProduct, rvProduct)
        subProductRecycler = PrintOptionSelection(PrintOptions.Type.SUB_PRODUCT_TYPE, tvSubProduct, rvSubProduct)
        coatingTypeRecycler = PrintOptionSelection(PrintOptions.Type.COATING_TYPE, tvCoatingType, rvCoatingType)

        // The numbers passed to OptionTouchListener and OrderPrintClickListener pick which field
        // or button each listener serves: colour 0, paper size 1, side type 2, quantity 3, then
        // close 0 and continue 1.
        etColor.setOnTouchListener(OptionTouchListener(this@OrderPrintActivity, 0))
        etPaperSize.setOnTouchListener(OptionTouchListener(this@OrderPrintActivity, 1))
        rgSize.addOnButtonCheckedListener(SizeCheckedListener(this@OrderPrintActivity))
        etSideType.setOnTouchListener(OptionTouchListener(this@OrderPrintActivity, 2))
        etQuantity.setOnTouchListener(OptionTouchListener(this@OrderPrintActivity, 3))

        bClose.setOnClickListener(OrderPrintClickListener(this@OrderPrintActivity, 0))
        bContinue.setOnClickListener(OrderPrintClickListener(this@OrderPrintActivity, 1))

        // A PDF project that is not a raw PDF, outside the presentations app and without free PDF
        // download, gets a trial label when annual free-trial days are offered and an upgrade
        // label otherwise.
        if (project.isPdf && !project.isRawPdf && !isPresentationsApp && !canDownloadFreePdf)
            bContinue.setText(
                if (getAnnualFreeTrialDays(false) > 0)
                    R.string.continue_to_trial
                else
                    R.string.upgrade_now
            )

        // A restored order with quantity options is bound at once. Otherwise, when its id matches
        // cachedOrderId, the cached prices replace its own and it is PUT again before a fresh
        // requestOrder for the same product type. Any other case, including missing options,
        // reaches the run block, which binds placeholders and requests a new order. A null
        // printOrder with a null cachedOrderId also lands there: the ids compare equal, the inner
        // let returns null, and run executes.
        printOptions?.let { options ->
            val productType = printOrder?.productType
            val pendingQuantities = printOrder?.quantityOptions

            if (!pendingQuantities.isNullOrEmpty())
                printOrder?.let { bindOrder(it, options) }
            else if (printOrder?.id == cachedOrderId) {
                cachedPrices?.let { prices ->
                    printOrder?.prices?.clear()
                    printOrder?.prices?.addAll(prices)
                }

                printOrder?.let { order ->
                    update(
                        order,
                        onSuccess = { requestOrder(productType) }
                    )
                }
            } else
                null
        } ?: run {
            bindOrder(null, printOptions)
            requestOrder(null)
        }
    }

    /**
     * Written under the same keys onCreate reads first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        printOrder?.let { outState.putJson("argPrintOrder", it) }

        printOptions?.let { outState.putJson("argOptions", it) }
    }

    override fun hasCustomTitle() = getToolbarLayoutId() != 0

    override fun finish() {
        // A close without a result reports RESULT_CANCELED and echoes back the caller's
        // editor-preload flag, which is false when the intent had none.
        if (!resultSet)
            setResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra(
                    "argPrintEditorPreload",
                    intent.getBooleanExtra("argPrintEditorPreload", false)
                )
            )

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A confirmed proof hands the order on to the caller as the editor's print intent
        // (PrintOrderResultCallback); any other result of the proof is passed straight back.
        // resultSet stops finish() from overwriting it with RESULT_CANCELED.
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK && printOrder != null)
            PrintOrderResultCallback(this)(JSONObject(), JSONObject())
        else if (requestCode == 9002) {
            resultSet = true
            setResult(resultCode, data)
            finish()
        }
    }

    /**
     * Recursive state machine. A project that needs reloading is fetched first, and a project with
     * unknown printability is looked up first. Each path calls back into requestOrder until
     * isPrintable is true, which creates the order, or false, which reports the unsupported pages.
     */
    private fun requestOrder(productType: String?) {
        if (project.needsReload()) {
            setProgressVisibility(View.VISIBLE)

            // The project is fetched again; a null answer shows a load error and closes the
            // screen.
            launchRequest(this@OrderPrintActivity, project.encodedId.orEmpty()) { project ->
                if (project != null) {
                    this@OrderPrintActivity.project = project
                    // The intent is pointed at the reloaded project's cache key, so later reads of
                    // the intent refer to the new project.
                    intent.putExtra("argProject", project.cacheKey)
                    // Progress stays up for a printable or still-unknown project because the
                    // recursive call keeps working; only the unsupported path hides it here.
                    if (project.isPrintable == false) {
                        setProgressVisibility(View.GONE)
                    }

                    requestOrder(productType)
                } else {
                    showLoadError(this@OrderPrintActivity)
                    finish()
                }
            }
        } else if (project.isPrintable == true) {
            // Prepare order with selected pages
            setProgressVisibility(View.VISIBLE)

            // The country sent is the user's chosen country, else the one the callback supplies,
            // else the device locale's, lowercased. For example, no user country and "DE" from the
            // callback send "de".
            mayApplyCallback { country ->
                val pageSequence = project.pages.asSequence().filterIndexed(PageSequenceFilter(this@OrderPrintActivity))
                // When every page of the project is selected, the whole design is sent by id.
                // Otherwise only the matching page ids are sent. For example, pages [0, 2] of a
                // 3-page project count 2 != 3, so only those two page ids are posted.
                val projectJson = if (pageSequence.count() == project.pages.size)
                    JSONObject().put("encoded_id", project.encodedId)
                else {
                    val pageIds = JSONArray()
                    for (it in pageSequence)
                        pageIds.put(it.id)

                    JSONObject().put("pages", pageIds)
                }

                val joParams = JSONObject()
                    .put("project", projectJson)
                    .put(
                        "country",
                        (userCountry ?: country ?: deviceLocale.country).toLowerCaseUS()
                    )

                // The server answers with a new order that includes its product options.
                FirestarterK<JSONObject>(
                    lifecycleScope,
                    "business/print-order?product-options=true",
                    joParams.toRequestBody(),
                    ServerConfig.apiUrl()
                ) { response ->
                    // The order is read from the response body; an unreadable body counts as none.
                    val order = response.result?.toString()?.fromJsonOrNull<PrintOrder>()

                    if (order != null) {
                        printOrder = order

                        // When a product type was chosen and the server picked another, the order
                        // takes the chosen type and is PUT via update, whose callback rebinds and
                        // hides progress. Otherwise the order is bound directly.
                        if (productType != null && productType != order.productType) {
                            order.productType = productType
                            update(order)
                        } else {
                            setProgressVisibility(View.GONE)
                            bindOrder(order, printOptions)
                        }
                    } else {
                        setProgressVisibility(View.GONE)
                        showLoadError(this@OrderPrintActivity)
                    }
                }
            }
        } else if (project.isPrintable == false) {
            onPrintNotSupported()
        } else {
            // Printability is not yet known, so the design is fetched. Its is_printable flag is
            // stored on the project and persisted with updateProject, and the recursive call then
            // takes the true or false branch. A failed fetch shows a load error and closes the
            // screen.
            setProgressVisibility(View.VISIBLE)

            FirestarterK<JSONObject>(
                lifecycleScope,
                "brand/designs/%s".format(project.encodedId),
                null,
                ServerConfig.apiUrl()
            ) { response ->
                val json = response.result

                if (json != null) {
                    val printReady = json.getBoolean("is_printable")

                    project.isPrintable = printReady
                    updateProject(this@OrderPrintActivity, project)

                    if (!printReady) {
                        setProgressVisibility(View.GONE)
                    }

                    requestOrder(productType)
                } else {
                    showLoadError(this@OrderPrintActivity)
                    finish()
                }
            }
        }
    }

    /**
     * Progress is hidden on the main context, then PrintNotSupportedReporter runs on the default
     * dispatcher within the lifecycle scope.
     */
    private fun onPrintNotSupported() {
        lifecycleScope.launch(mainContext) {
            setProgressVisibility(View.GONE)
            withContext(defaultDispatcher) { PrintNotSupportedReporter(this@OrderPrintActivity).report() }
        }
    }

    /**
     * Repairs the order, then redraws every option view, the save label and the price. With a null
     * order it draws a preview from the project's product alone: blank rows, a T-shirt size set
     * and disabled pickers. It runs after every change, so it has to accept an order whose fields
     * are null or stale.
     */
    fun bindOrder(order: PrintOrder?, options: PrintOptions?) {
        /*
        The following fields find a valid value and assign it to the order as necessary
         */
        order?.let {
            // Sub product
            if (it.subProductType == null || it.options?.subProductTypes?.contains(it.subProductType) != true) {
                // Each field keeps its value only if its option list contains it; otherwise it
                // takes the first option, or null when the list is empty or missing. Sub product
                // and coating are repaired first because colour is looked up by sub product and
                // paper type by coating.
                it.subProductType = it.options?.subProductTypes?.firstOrNull()
            }

            // Coating
            if (it.coatingType == null || it.options?.coatingTypes?.contains(it.coatingType) != true) {
                it.coatingType = it.options?.coatingTypes?.firstOrNull()
            }

            // Colour
            if (it.color == null || it.options?.colorTypes?.get(it.subProductType)?.contains(it.color) != true) {
                // For example, colour types {"standard": ["#000000", "#FFFFFF"]} with sub product
                // "standard" turn a colour "#FF0000" into "#000000".
                it.color = it.options?.colorTypes?.get(it.subProductType)?.firstOrNull()
            }

            // Size
            if (it.size == null || it.options?.sizes?.contains(it.size) != true) {
                it.size = it.options?.sizes?.firstOrNull()
            }

            // Paper size
            if (it.paperSize == null || it.options?.paperSizes?.contains(it.paperSize) != true) {
                it.paperSize = it.options?.paperSizes?.firstOrNull()
            }

            // Side type
            if (it.sideType == null || it.options?.sideTypes?.contains(it.sideType) != true) {
                it.sideType = it.options?.sideTypes?.firstOrNull()
            }

            // Paper type
            if (it.paperType == null || it.options?.paperTypes?.get(it.coatingType)?.contains(it.paperType) != true) {
                // A replacement paper type prefers the first name containing "-lb" for US and
                // Canadian orders and "-gsm" for others, then falls back to the first entry. For a
                // US order with ["100-gsm", "80-lb"] it picks "80-lb".
                it.paperType = it.options?.paperTypes?.get(it.coatingType)?.let { paperTypes ->
                    paperTypes.firstOrNull { paperType ->
                        paperType.contains(
                            if (it.countryCode == Locale.US.country || it.countryCode == Locale.CANADA.country)
                                "-lb"
                            else
                                "-gsm"
                        )
                    } ?: paperTypes.firstOrNull()
                }
            }

            // Quantity
            val quantities = it.quantityOptions
            if (it.quantity != null) {
                // A quantity of zero counts as unset and is replaced just like a value missing
                // from the options.
                if (it.quantity == 0 || !quantities.contains(it.quantity))
                    it.quantity = quantities.firstOrNull()
            } else {
                it.quantity = quantities.firstOrNull()
            }
        }

        val product = project.printProduct
        // T-shirts, bags and mugs count as merchandise, which decides the placeholder rows and the
        // colour field when there is no order yet.
        val isMerchandise = when (product) {
            PrintProduct.T_SHIRT, PrintProduct.BAG, PrintProduct.MUG -> true
            else -> false
        }
        val productType = order?.productType ?: project.printProductTypeName

        tvQuantity.setText(R.string.select_number_of_copies)

        // The sub product label comes from a string resource named after the product type with
        // hyphens as underscores, so "business-cards" looks up
        // order_printsub_product_typebusiness_cards. When that resource exists, the quantity label
        // becomes "select quantity". When it is missing or the lookup throws, the default label is
        // used; cancellation is rethrown.
        tvSubProduct.setText(
            productType?.let {
                try {
                    resourceId("order_printsub_product_type${it.replace('-', '_')}", "string").takeIf { id -> id != 0 }?.also {
                        tvQuantity.setText(R.string.select_quantity)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logThrowable(6, e)
                    null
                }
            } ?: R.string.order_printsub_product_typedefault
        )

        productRecycler.setItems(options?.productTypes)

        // Without an order, merchandise shows three blank sub product rows and other products show
        // three blank coating rows.
        subProductRecycler.setItems(
            if (order != null) order.options?.subProductTypes
            else if (isMerchandise) listOf("", "", "")
            else null
        )

        coatingTypeRecycler.setItems(
            if (order != null) order.options?.coatingTypes
            else if (!isMerchandise) listOf("", "", "")
            else null
        )

        // The colour icon is tinted with the order's colour parsed after any "#", or white when it
        // cannot be parsed, and is left untinted when that equals the background.
        order?.color?.let { color ->
            val background = getBackgroundColor(this)
            val tint = colorOrNull(6, color.substringAfter("#", color)) ?: Color.WHITE
            tilColor.setStartIconTintList(if (tint != background) ColorStateList.valueOf(tint) else null)
        }
        if (order != null)
            etColor.setText(PrintOptions.Type.COLOR.format(order.color, order.countryCode, order.color))
        // Colour is offered when the order has colour types, and before an order only for
        // merchandise; the field and its label follow that state.
        etColor.isEnabled = if (order != null) order.options?.colorTypes?.isNotEmpty() == true else isMerchandise
        tilColor.visibility = if (etColor.isEnabled) View.VISIBLE else View.GONE
        tvColor.visibility = if (etColor.isEnabled) View.VISIBLE else View.GONE

        // Before an order exists, a T-shirt shows a fixed preview of sizes.
        val sizes = order?.options?.sizes ?: if (order == null && product == PrintProduct.T_SHIRT) listOf("S", "M", "L", "XL", "2XL", "3XL") else null

        // Buttons are rebuilt only for a changed list. Each is tagged with its raw size and
        // labelled with the formatted one, and the order's size is checked by tag.
        if (sizes != lastSizes) {
            isUpdatingSizes = true

            rgSize.removeAllViews()

            sizes?.forEach { size ->
                val button = (rgSize.inflateInto(R.layout.item_product_size, false) as TextView).apply {
                    id = View.generateViewId()
                    tag = size
                    text = PrintOptions.Type.SIZE.format(size, order?.countryCode, size)
                }

                rgSize.addView(button)
            }

            order?.size?.let {
                rgSize.check(rgSize.findViewWithTag<View>(it).id)
            }

            isUpdatingSizes = false
        } else if (order != null) {
            // With the same sizes, a checked button holds the user's choice and is copied into the
            // order, tracked when it differs from printOrder's size. With no button checked, the
            // order's size is checked instead.
            if (rgSize.checkedButtonId != View.NO_ID) {
                val checkedSize = rgSize.findViewById<View>(rgSize.checkedButtonId).tag.toString()

                if (checkedSize != printOrder?.size) {
                    trackOptionSelected(PrintOptions.Type.SIZE, checkedSize)
                    order.size = checkedSize
                }
            } else {
                order.size?.let {
                    rgSize.check(rgSize.findViewWithTag<View>(it).id)
                }
            }
        }

        lastSizes = sizes

        // With an order, the size row shows only for more than one size; before an order, only for
        // a T-shirt.
        rgSize.visibility = if (
            order?.let {
                sizes != null && sizes.size > 1
            } ?: (product == PrintProduct.T_SHIRT)
        ) View.VISIBLE else View.GONE

        if (order != null)
            etPaperSize.setText(PrintOptions.Type.PAPER_SIZE.format(order.paperSize, order.countryCode, order.paperSize))
        // Paper size and side type are pickable only with more than one option. The size block
        // shows when either the paper size field or the size buttons are visible.
        etPaperSize.isEnabled = order?.options?.paperSizes?.let {
            it.isNotEmpty() && it.size > 1
        } ?: false
        tilPaperSize.visibility = if (etPaperSize.isEnabled) View.VISIBLE else View.GONE
        llSize.visibility = if (etPaperSize.isEnabled || rgSize.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        if (order != null)
            etSideType.setText(PrintOptions.Type.SIDE_TYPE.format(order.sideType, order.countryCode, order.sideType))
        etSideType.isEnabled = order?.options?.sideTypes?.let {
            it.isNotEmpty() && it.size > 1
        } ?: false
        tilSideType.visibility = if (etSideType.isEnabled) View.VISIBLE else View.GONE
        tvSideType.visibility = if (etSideType.isEnabled) View.VISIBLE else View.GONE

        if (order != null)
            etQuantity.setText(PrintOptions.Type.QUANTITY.format(order.quantity?.toString(), order.countryCode, order.quantity?.toString()))
        // Quantity stays enabled in every case, even before an order exists.
        etQuantity.isEnabled = true

        if (order != null)
            updateSaveLabel(order)

        if (order != null)
            updatePrice(order)
    }

    /**
     * Compares the unit price at the largest quantity against the smallest. A saving is shown only
     * when it is at least 4.5%. For example, 0.80 against 1.00 gives 20%, which is shown as "save
     * 20% on N copies". Options missing a price or quantity are skipped.
     */
    private fun updateSaveLabel(order: PrintOrder) {
        val options = order.sequenceOfPricingByQuantity?.toList()
        // Option with the largest quantity
        var priceForTwo: PrintOrderItem? = null
        // Option with the smallest quantity
        var priceForOne: PrintOrderItem? = null

        // Only options with both a price and a quantity are compared; on equal quantities the
        // first option seen is kept.
        options?.forEach { option ->
            if (option.price != null && option.quantity != null && (priceForOne == null || option.quantity!! < priceForOne!!.quantity!!))
                priceForOne = option

            if (option.price != null && option.quantity != null && (priceForTwo == null || option.quantity!! > priceForTwo!!.quantity!!))
                priceForTwo = option
        }

        val priceForTwoPrice = priceForTwo?.price ?: 0.0
        val priceForOnePrice = priceForOne?.price ?: 0.0

        // Missing prices count as 0.0, so no saving is shown unless both extremes are priced and
        // the larger quantity is cheaper; a null text clears the label.
        val saving = if (priceForTwoPrice < priceForOnePrice) {
            val priceDiffPc = 1 - priceForTwo!!.price!! / priceForOne!!.price!!

            // At 0.96 against 1.00 the difference is 4%, below the 4.5% threshold, so nothing is
            // shown.
            if (!(priceDiffPc < 0.045))
                pluralString(R.plurals.p_save_d2_on_d1_copies, priceForTwo!!.quantity!!, (priceDiffPc * 100).roundToInt()).fromHtml()
            else
                null
        } else
            null

        tvSave.text = saving
    }

    /**
     * Shows the price of the pricing entry for which equals(order) holds and copies that entry's
     * productId into the order. With no match, the price is blank and continuing is disabled.
     */
    private fun updatePrice(order: PrintOrder) {
        val pricing = order.sequenceOfPricingByQuantity?.find { it.equals(order) }

        if (pricing != null) {
            order.productId = pricing.productId
            val format = getCurrencyFormat(pricing.currency)
            tvPrice.text = format.format(pricing.amount)
            bContinue.isEnabled = true
        } else {
            tvPrice.text = ""
            bContinue.isEnabled = false
        }
    }

    /**
     * Lists the options of one picker type, with labels in the order's country format, and opens a
     * popup anchored at the field. Colour lists come from the current sub product, or else from
     * the first list in the map. Types without a picker throw, and nothing opens when there are no
     * labels.
     */
    fun showOptionPicker(optionType: PrintOptions.Type, anchor: View) {
        val quantities = printOrder?.quantityOptions

        val optionList = when (optionType) {
            PrintOptions.Type.COLOR -> printOrder?.options?.colorTypes?.let { colorTypes ->
                printOrder?.subProductType?.let { colorTypes[it] } ?: colorTypes.values.firstOrNull()
            }
            PrintOptions.Type.PAPER_SIZE -> printOrder?.options?.paperSizes
            PrintOptions.Type.SIDE_TYPE -> printOrder?.options?.sideTypes
            PrintOptions.Type.QUANTITY -> quantities?.map { it.toString() }
            else -> throw IllegalArgumentException("Print option type $optionType does not support option picker UI")
        }

        val selected = when(optionType) {
            PrintOptions.Type.COLOR -> printOrder?.color
            PrintOptions.Type.PAPER_SIZE -> printOrder?.paperSize
            PrintOptions.Type.SIDE_TYPE -> printOrder?.sideType
            PrintOptions.Type.QUANTITY -> printOrder?.quantity?.toString()
            else -> throw IllegalStateException("Impossible")
        }

        val labels = optionList?.mapNotNullTo(ArrayList<String>()) { optionType.format(it, printOrder?.countryCode, it) }

        if (optionList != null && labels != null && labels.isNotEmpty()) {
            val popupMenu = IconPopupMenu(this, anchor)

            labels.forEachIndexed { i, label ->
                val item = popupMenu.menu.add(0, i, 0, label)

                // Colour entries get a circle icon tinted with the colour parsed from the label
                // after any "#", left untinted when it equals the surface colour.
                if (optionType == PrintOptions.Type.COLOR) {
                    item.setIcon(R.drawable.stroke_circle)

                    val surface = getSurfaceColor(this)
                    val color = colorOrNull(6, label.substringAfter("#", label)) ?: Color.WHITE

                    MenuItemCompat.setIconTintList(item, if (color != surface) ColorStateList.valueOf(color) else null)
                }
            }

            // OptionPickerListener receives the raw options, the current value, the quantities and
            // the labels, which were added as menu items with their list index as id.
            popupMenu.setOnMenuItemClickListener(
                OptionPickerListener(optionList, selected, this@OrderPrintActivity, optionType, quantities, anchor, labels)
            )

            popupMenu.show()
        }
    }

    /**
     * PUTs the whole order, takes the prices the answer brings for its options and then rebinds it
     * (OrderUpdateCallback). Any caller that refreshes the UI on success should pass onSuccess, not
     * rebind a second time itself.
     */
    fun update(
        printOrder: PrintOrder,
        onSuccess: ((JSONObject) -> Unit)? = null
    ) {
        setProgressVisibility(View.VISIBLE)
        // The whole order is sent as JSON, and the server answers with the order and fresh product
        // options.
        val roughRequestBody = printOrder.toJson()

        FirestarterK<JSONObject>(
            lifecycleScope,
            "business/print-order/${printOrder.id}?product-options=true",
            roughRequestBody.toRequestBody(),
            ServerConfig.apiUrl(),
            method = MethodType.PUT
        ) { response ->
            setProgressVisibility(View.GONE)
            // Progress is hidden on every answer, whether or not it carries a result.
            val result = response.result

            if (result != null) {
                // Only pricing is copied from the answer into the caller's order object, before
                // OrderUpdateCallback runs. A failed answer shows a load error and skips
                // onSuccess.
                result.toString().fromJsonOrNull<PrintOrder>()?.pricing?.let { printOrder.pricing = it }
                OrderUpdateCallback(this@OrderPrintActivity)(result, JSONObject())
                onSuccess?.invoke(result)
            } else
                showLoadError(this@OrderPrintActivity)
        }
    }

    companion object {
        /**
         * The event name is "Selected " followed by the type's lowerCaseName with underscores as
         * spaces, and the chosen value is logged as "option".
         */
        fun trackOptionSelected(optionType: PrintOptions.Type, optionValue: String) {
            Analytics.logEvent("Selected ${optionType.lowerCaseName().replace('_', ' ')}", mapOf("option" to optionValue))
        }

        /**
         * Shared by all instances of this activity. When a restored order's id matches,
         * onCreateFromBundle copies cachedPrices into it before updating.
         */
        var cachedOrderId: String? = null
        var cachedPrices: List<PrintOrderItem>? = null
    }
}

/** The project's print product type (as the order carries it in productType). */
private val Project.printProductTypeName: String? get() = getPrintProductType()
