package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.ServerConfig
import com.dorderio.core.util.editTextDialog
import com.dorderio.core.util.isOnline
import java.net.HttpURLConnection
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.colorResource
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.iconActiveColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.animateVisibility
import com.dorderio.core.util.into
import com.dorderio.core.util.fetch
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.toDisplayName
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.urlPath
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import kotlin.math.max
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray
import org.json.JSONObject

interface LicensePayment : GooglePay {
  var brandKitContext: BrandKitContext
  var licensed: List<Licenseable>
  val paymentMethod: PaymentMethod
  var previouslyLicensedAssets: List<BrandKitAsset>
  val summaryView: TextView?
  var isPaying: Boolean
  val isLoaded: Boolean
  val priceContainer: LinearLayout?
  var upsellModel: String
  var upsellPrice: Double
  val upgradeButton: Button?
  val secondaryButton: Button?
  val addToAssetsButton: Button?
  val creditsText: TextView?
  val paymentLayout: TextInputLayout?
  val cardNumberField: TextInputEditText?

  /** The progress indicator shown while paying. */
  val progress: View?
    get() = progressView

  var licenseables: MutableList<Licenseable>

  fun selectPaymentMethod(method: PaymentMethod)

  fun setLicenseTitle(title: String)

  /** The licence [licenseId] turned out to be owned already (it left the cart); screens that show it refresh. */
  fun setLicenseOwned(licenseId: String, isLicenseOwned: Boolean) {}

  val usesCreditsOnly: Boolean
    get() = licenseables.all { it.requiredCredits > 0 }

  override val totalPrice: Double
    get() = max(upsellPrice, licenseables.asSequence().map(LicensePrice).sum())

  /** The price of the cart: its total (the upsell when that is dearer, see [totalPrice]). */
  override val price: Double?
    get() = totalPrice

  /** The credits the user can spend (the account state's count; below zero where credits are off). */
  val creditCount: Int
    get() = getCreditCount

  val requiredCredits: Int
    get() = if (isCreditsEnabled)
      licenseables.asSequence().map(RequiredCreditCount).sum()
    else
      0

  fun checkoutItems(business: Boolean) {
    // Keeps the full cart so it can be put back after purchase(), which reads licenseables and sees
    // only the filtered subset.
    val allItems = licenseables
    val itemsToCheckout = licenseables.filterTo(ArrayList()) {
      if (business) {
        // Business checkout takes credit items plus business-upsell items. Personal checkout takes
        // credit items that are not upsells.
        it.requiredCredits > 0 || it.businessUpsell
      } else {
        it.requiredCredits > 0 && !it.businessUpsell
      }
    }

    licenseables = itemsToCheckout
    setPaymentState(true)
    purchase()
    // Restores the whole cart once purchase() has returned. Results that arrive later are matched
    // against the items list that purchase() set.
    licenseables = allItems
  }

  override fun initPayment(savedInstanceState: Bundle?, activity: ToolbarActivity) {
    // Any upsell price switches to the upsell key. Otherwise the test key is used only when both
    // the build and the server are non-live.
    val key = if (upsellPrice > 0.0) Stripe.upsellStripeKey else {
      getStringResource(
        if (!AppConfig.isLiveBuild && !AppConfig.isLiveServer) R.string.license_stripe_key_test else R.string.license_stripe_key_live
      )
    }
    GooglePay.init(activity, key)
    // GooglePay.init must run with the chosen key before the base initialisation.
    super.initPayment(savedInstanceState, activity)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // 9201 is the request code that showBusinessUpsell uses for AccountSetupActivity. On success
    // without a business role, the cart is emptied, and onRemoveFromCart is called with an empty id
    // to post a cart-removal event.
    if (requestCode == 9201 && resultCode == Activity.RESULT_OK && !hasBusinessRole) {
      licenseables.clear()
      onRemoveFromCart("", true)
    }
  }

  override fun onViewCreated(savedInstanceState: Bundle?) {
    // Both lists start empty on each view creation; the saved-state branch below restores payment
    // flags only, not licensed items or assets.
    licensed = emptyList()
    previouslyLicensedAssets = emptyList()

    // Counts cart items per price code or credit key. Only the keys feed the title, so duplicates
    // show once. For example, two items sharing one code and one with another produce two entries.
    val counts = mutableMapOf<String, Int>().also {
      for (item in licenseables) {
        it[item.priceCodeOrCredits] = (it[item.priceCodeOrCredits] ?: 0) + 1
      }
    }

    setLicenseTitle(
      counts.entries.asSequence().sortedBy { it.key }.joinToString { it.key }
    )

    if (savedInstanceState == null) {
      Analytics.logEvent("License payment", mapOf("product" to product))

      if (licenseables.any { it.requiredCredits > 0 })
        promptPaymentCodeDialog(activity, null)
    } else {
      isPaying = savedInstanceState.getBoolean("IS_PAYING")
      upsellPrice = savedInstanceState.getDouble("UPSELL_PRICE")
      upsellModel = savedInstanceState.getString("UPSELL_MODEL") ?: upsellModel
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun setupViews(savedInstanceState: Bundle?) {
    super.setupViews(savedInstanceState)

    selectPaymentMethod(
      if (savedInstanceState != null) PaymentMethod.values()[savedInstanceState.getInt("PAYMENT_METHOD")] ?: paymentMethod
      else paymentMethod
    )

    if (isPaying) showPaymentProgress(true)
    // Returning true consumes every touch, which stops the field from taking focus or opening a
    // keyboard. Each tap-up toggles between card and Google Pay, but only while no payment is
    // running.
    cardNumberField?.setOnTouchListener { _, event ->
      if (event.action == MotionEvent.ACTION_UP && !isPaying) {
        selectPaymentMethod(if (paymentMethod == PaymentMethod.CARD) PaymentMethod.GOOGLE_PAY else PaymentMethod.CARD)
      }
      true
    }

    updateViews()

    if (isInCompanyFlow && hasPermission("assets_manage")) {
      addToAssetsButton?.text = formatString(
        R.string.add_to_s,
        getStringResource(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
      )
      addToAssetsButton?.setOnClickListener { onPay() }
      (addToAssetsButton?.parent as? View)?.visibility = View.VISIBLE
    }

    upgradeButton?.setOnClickListener { onPay() }

    secondaryButton?.setOnClickListener { activity?.showProSubscribe() }
  }

  fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdNotifyPaymentProgress" -> {
        // A null flag counts as not paying.
        isPaying = event.flag == true
        showPaymentProgress(isPaying)
      }

      "cmdNotifyCreditChanged" -> updateCredits()

      "cmdNotifyProUnlocked" -> if (isProPlusActive) {
        checkoutItems(hasBusinessRole)
      }

      "cmdExecuteAction" -> if (event.type == this.hashCode()) {
        selectPaymentMethod(event.payload as PaymentMethod)
      }

      "cmdOnLicensed" -> if (event.type != this.hashCode()) {
        @Suppress("UNCHECKED_CAST")
        val licensed = event.secondaryPayload as Map<String, Set<BrandKitAsset>>
        licensed.keys.forEach { onRemoveFromCart(it, false) }
      }

      "cmdNotifyOwnedLicensesChanged" -> {
        val ownedLicenses = Cache.allBrandKitAssets
        // Items whose license is already owned, according to the cache, are dropped from the cart.
        val unnecessaryItems = licenseables.filter { ownedLicenses.containsKey(it.licenseId) }

        // removeAll returns true only if something was removed. Without that, none of the UI or
        // event work below runs.
        if (licenseables.removeAll(unnecessaryItems)) {
          updatePriceText()

          @Suppress("UNCHECKED_CAST")
          val recycler = this as? Recycler<Licenseable>
          recycler?.removeAll { ownedLicenses.containsKey(it.licenseId) }
          unnecessaryItems.forEach {
            onRemoveFromCart(it.licenseId, true)
            setLicenseOwned(it.licenseId, true)
          }

          // licensed is set to the removed entries so that the posted cmdOnLicensed event carries
          // them as its payload.
          licensed = unnecessaryItems
          val assets = ownedLicenses.flatMap { it.value }
          // Completion is reported only when the cart ends up empty.
          sendLicensed(ownedLicenses, assets, JSONObject(), licenseables.isEmpty())
          updateCredits()
          updateViews()
        }
      }
    }
  }

  fun updateCredits() {
    // The payment row is shown when credits cover the cart and at least one item needs money,
    // either a priced item or an upsell that has a price.
    if (creditCount >= requiredCredits && licenseables.any { it.requiredCredits == 0 || (it.businessUpsell && upsellPrice > 0.0) }) {
      paymentLayout?.visibility = View.VISIBLE
    }

    // A card widget with no tag falls back to Google Pay.
    if (cardWidget?.tag == null) {
      selectPaymentMethod(PaymentMethod.GOOGLE_PAY)
    }
  }

  fun sendLicensed(
    assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
    assets: List<BrandKitAsset>,
    joParams: JSONObject,
    complete: Boolean
  ) {
    // Tagged with this instance's hash, so this instance's own handler ignores the event and other
    // screens act on it.
    Event("cmdOnLicensed", type = this.hashCode(), payload = licensed, secondaryPayload = assetsByLicenseId).postDelayed(0L)

    if (!complete) {
      updatePriceText()
      // Keeps only the newly licensed assets that were not already recorded.
      previouslyLicensedAssets = assets - previouslyLicensedAssets
      // When licensing is partial during an active payment, the next round starts at once for the
      // items that remain.
      if (isPaying) {
        onPay()
      }
    }
  }

  fun sendLicensesResult(
    assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
    assets: List<BrandKitAsset>,
    joParams: JSONObject
  ) {
    // removeAll comes first through &&, so the cart shrinks before emptiness is checked. If
    // nothing was removed, completion is false even when the cart is empty.
    sendLicensed(assetsByLicenseId, assets, joParams, licenseables.removeAll(licensed) && licenseables.isEmpty())
  }

  fun onPaid(joResponse: JSONObject?, joParams: JSONObject) {
    val assets = joResponse?.optJSONArray("info")?.let { array ->
      ArrayList<BrandKitAsset>().also { list ->
        array.mapObjectsTo(list) { joAsset -> BrandKitElement.fromJson(joAsset, brandKitContext) }
      }
    }

    if (assets != null) {
      brandKitContext.addToCache(assets)
    }

    // A null response counts every requested item as missing.
    val missingItems = if (assets == null) licensed else licensed.filter { item ->
      val licenseId = item.licenseId
      val missing = assets.none { it.licenseId == licenseId }
      if (missing) {
        val joAssets = JSONArray()
        for (asset in assets) {
          joAssets.put(asset.jo.put("licence", asset.licenseId).put("client_code_checking_license_id", asset.licenseId))
        }
        logWarning("Missing license with ID $licenseId from returned assets $joAssets")
      }
      missing
    }

    val redundantAssets = assets?.filter { asset ->
      val licenseId = asset.licenseId
      // Assets without a license id, or with an id that was not requested, are only logged. They
      // are still cached and passed on.
      licenseId == null || licensed.none { it.licenseId == licenseId }
    } ?: emptyList()

    // An empty licensed list with an upsell price is the outcome of a subscription purchase. Cached
    // fonts of the upsold models are moved to "subscription", then payment runs again for the
    // items themselves.
    if (upsellPrice > 0.0 && upsellModel.isNotEmpty() && licensed.isEmpty()) {
      showPaymentProgress(true)
      val upsoldModels = licenseables.asSequence().filter(LicensePaymentOnPaidUpsoldModels1()).mapNotNull(LicensePaymentOnPaidUpsoldModels2()).toSet()

      for (mediaList in Cache.brandKitFontsCache.values) {
        for (media in mediaList) {
          if (media.model in upsoldModels)
            media.model = "subscription"
        }
      }
      activity?.let { launchTask(it.lifecycleScope) { onPay() } }
    } else if (assets != null && missingItems.isEmpty()) {
      val assetsByLicenseId = LinkedHashMap<String, MutableSet<BrandKitAsset>>()
      for (asset in assets) {
        // Non-null is asserted here. This branch is reached only when every requested item has a
        // matching asset.
        val licenseId = asset.licenseId!!
        val set = assetsByLicenseId[licenseId]
        if (set != null) {
          set.add(asset)
        } else {
          assetsByLicenseId[licenseId] = mutableSetOf(asset)
        }
      }

      // Items from the vectors endpoint have to come back as icons
      for (item in licensed) {
        if (item is EditorElement && assets.none { it.licenseId == item.licenseId && it is BrandKitIcon }) {
          val message = "Unexpected marketplace API result (wrong type for item loaded from vectors endpoint, expecting icon but got image) $joParams, result $joResponse"
          logException(Exception(message))
          break
        }
      }

      if (assets.any { it.getAppUrl(null).isNullOrEmpty() }) {
        val message = "Unusable marketplace API result (missing source URL) for license ${sanitizeForLog(joParams.toString())}, result ${sanitizeForLog(joResponse.toString())}"
        val error = Exception(message)
        logException(error)
        activity?.showSupportDialog(
          "marketplace_api_error_missing_source",
          browseAssets = PaidLicensesResult(this, assetsByLicenseId, assets, joParams),
          getMissingAssets = {
            logException(Exception("Support requested for license ${sanitizeForLog(joParams.toString())}", error))
          },
          onContact = LicensePaymentOnPaid7(this, joParams, joResponse, error)
        ) ?: sendLicensesResult(assetsByLicenseId, assets, joParams)
      } else {
        sendLicensesResult(assetsByLicenseId, assets, joParams)
      }
    } else {
      val message = "Unusable marketplace API result (license missing) for license ${sanitizeForLog(joParams.toString())}, result ${sanitizeForLog(joResponse.toString())}"
      val error = Exception(message)
      logException(error)
      activity?.showSupportDialog(
        "marketplace_api_error_missing_license",
        getMissingAssets = {
          logException(Exception("Support requested for missing licenses ${missingItems.joinToString { it.licenseId }}", error))
        },
        onContact = LicensePaymentOnPaid8(this, joParams, joResponse, error, missingItems)
      )
    }

    if (redundantAssets.isNotEmpty()) {
      val message = "Unexpected marketplace API result (redundant assets not matching any requested license) $joParams, result $joResponse, redundant: ${redundantAssets.joinToString { it.jo.toString() }}"
      logException(Exception(message))
    }
  }

  fun onRemoveFromCart(licenseId: String, notify: Boolean) {
    updatePriceText()

    if (notify)
      Event("cmdRemoveFromCart", licenseId, activity?.hashCode() ?: 0).postDelayed(0L)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
    outState.putBoolean("IS_PAYING", isPaying)
    outState.putDouble("UPSELL_PRICE", upsellPrice)
    outState.putString("UPSELL_MODEL", upsellModel)
  }

  fun onPay() {
    // Only items that need credits are passed, so creditsNeeded ignores items paid with money.
    pay(paymentMethod, licenseables.filter { it.requiredCredits > 0 })
  }

  fun pay(paymentMethod: PaymentMethod, itemsToPurchase: List<Licenseable>) {
    val creditsNeeded = itemsToPurchase.asSequence().map(RequiredCreditCount).sum()

    // The early return happens after the credit sum is taken. An empty cart does nothing.
    if (licenseables.isEmpty()) return

    // Credits fall short and there is no upsell price. From here on, the code tries a model-plan
    // upsell, then the business upsell page, then the Pro dialog.
    if (creditCount < creditsNeeded && upsellPrice <= 0.0) {
      setPaymentState(false)
      val contentType =
        itemsToPurchase.first().contentType?.toDisplayName() ?: "image"
      val businessUpsell = licenseables.firstOrNull { it.businessUpsell }
      if (businessUpsell?.model != null && isInCompanyFlow) {
        showPaymentProgress(true)
        val models = Dorderio.launchData?.optJSONObject("shutterstock")?.optJSONObject("models")
        // A company model is swapped for the first role_based model when one exists. Otherwise the
        // item's own model is used.
        val modelToPurchase = if (models != null) {
          models.optJSONArray("company")
            ?.takeIf { it.jsonArrayContains(businessUpsell.model) }
            ?.let { models.optJSONArray("role_based") }
            ?.optString(0)
            ?: businessUpsell.model
        } else null

        if (modelToPurchase != null) {
          FirestarterK<Any>(
            activity?.lifecycleScope,
            "payment/prices/plans/%s".format(modelToPurchase),
            baseUrl = AppConfig.apiUrl
          ) {
            handlePriceResponse(modelToPurchase, it)
          }
          return
        }

        showPaymentProgress(false)
        activity?.showProSubscribe()
        return
      }
      if (businessUpsell != null) {
        showBusinessUpsell()
        return
      }
      Analytics.logEvent(
        "Insufficient credits for $contentType",
        mapOf(
          contentType to itemsToPurchase.first().licenseId,
          "extra_licenses" to (itemsToPurchase.size - 1).toString()
        )
      )
      activity.showProDialog("Use paid $contentType", false, true)
      return
    }

    // When the company already holds the upsell right, the business items check out without
    // paying.
    if (upsellModel.isNotEmpty() && currentCompany?.containsRight(upsellModel) == true && licenseables.any { it.businessUpsell }) {
      checkoutItems(true)
    } else if (licenseables.any { it.requiredCredits > 0 } && creditCount >= creditsNeeded) {
      checkoutItems(false)
    } else {
      when (paymentMethod) {
        PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
          setPaymentState(true)
          loadPaymentData(null, null)
        }

        PaymentMethod.CARD -> {
          setPaymentState(true)
          cardWidget?.let { widget ->
            submitCard(widget, null)
          }
        }
      }
    }
  }

  override fun purchase(stripeToken: String?, stripeId: String?) {
    val paramsToPurchase = JSONObject()

    // A tokenised payment with an upsell price buys the monthly plan alone. licensed stays empty, and
    // onPaid treats that empty list as the subscription case.
    licensed = if (stripeToken != null && stripeId != null && upsellPrice > 0.0 && licenseables.any { it.businessUpsell }) {
      paramsToPurchase.put("currency", "usd")
        .put("plan", upsellModel)
        .put("account", "sing-sub")
        .put("skip_trial", true)
        .put("interval", "month")
      emptyList()
    } else {
      // A company purchase assigns licenses to the company or the membership, depending on the
      // current context.
      currentCompany?.let {
        paramsToPurchase.put("assign_to", if (brandKitContext.isCompany) "company" else "membership")
        paramsToPurchase.put("company_domain", it.domain)
      }
      licenseables.toList()
    }

    paramsToPurchase.put("items", JSONArray().apply {
      licensed.forEach { put(it.joPurchase) }
    })

    val paymentMethod = this.paymentMethod
    val hasCredit = licensed.any { it.requiredCredits > 0 }
    val creditsOnly = licensed.isNotEmpty() && licensed.all { it.requiredCredits > 0 }

    processPayment(stripeToken, stripeId, paramsToPurchase, paymentMethod, hasCredit, creditsOnly)
  }

  /**
   * Asks for a payment code (a code for credits the user was given; [code] prefills the field when
   * known). A blank code stays in the dialog with an error; any other goes to [redeemPaymentCode].
   * Cancel closes it. GUESS: nothing in the code tells more of the notion.
   */
  fun promptPaymentCodeDialog(activity: ToolbarActivity?, code: String?) {
    val host = activity ?: return
    host.editTextDialog(R.string.enter_payment_code, R.string.payment_code, etPreset = code) { text ->
      val entered = text.trim()
      if (entered.isEmpty())
        return@editTextDialog R.string.invalid_payment_code
      redeemPaymentCode(host, entered)
      null
    }
  }

  /**
   * Sends [code] to the server (GUESS endpoint "affiliation/funding/codes", next to the credit
   * balance's "affiliation/funding"). Only the server decides: on its success the balance is read
   * from the server again ([fetchCredit]) and the screen updated; an unknown code (404 while online)
   * shows an error, any other failure the generic one. Nothing here adds credits.
   */
  private fun redeemPaymentCode(activity: ToolbarActivity, code: String) {
    showPaymentProgress(true)
    FirestarterK<JSONObject>(
      scope = activity.lifecycleScope,
      endpoint = "affiliation/funding/codes",
      params = JSONObject().put("code", code).toRequestBody(),
      env = ServerConfig.serverUrl,
      completion = { response ->
        showPaymentProgress(false)
        when {
          response.result != null -> fetchCredit(activity) {
            updateViews()
            updatePriceText()
          }
          isOnline(activity) && response.status == HttpURLConnection.HTTP_NOT_FOUND ->
            activity.showErrorMessage(R.string.invalid_payment_code)
          else -> activity.showErrorMessage()
        }
      }
    )
  }

  /** The upgrade offer's action (the pay button pays: [onPay]). */
  fun onUpgradeClick() {
    onPay()
  }

  /** Shows or hides the progress indicator of the running payment. */
  fun showPaymentProgress(show: Boolean) {
    progress?.let { animateVisibility(if (show) View.VISIBLE else View.GONE, it) }
  }

  /**
   * Sets up the licensing state before the screen builds its list: nothing is licensed yet in
   * this round.
   */
  fun initLicensing(savedInstanceState: Bundle?) {
    licensed = emptyList()
    previouslyLicensedAssets = emptyList()
  }

  /**
   * The server's answer to a licence payment is handed to [onPaid], which reports licences missing
   * from it.
   */
  override fun isSuccessResult(result: JSONObject?, joParams: JSONObject): Boolean {
    onPaid(result, joParams)
    return result != null
  }

  /** The licence checkout takes cards (and Google Pay, which needs card payments). */
  override val isCardPaymentAvailable: Boolean
    get() = true

  /** The card form is ready: it is prefilled with the card the user has on file. */
  override fun onCardFieldsReady() {
    fetchExistingCardDetails()
  }

  /** Google Pay is ready: it becomes the method unless a saved card was prefilled (as [updateCredits] does). */
  override fun startPaymentFlow() {
    updateCredits()
  }

  /**
   * A payment is about to start (card token request, Google Pay sheet; the paying state is already set by
   * [pay]): the keyboard still open over the card form closes. GUESS: nothing else is left to prepare here.
   */
  override fun prepareForPayment() {
    activity?.hideKeyboard()
  }

  /** A card token (Google Pay or the card form) or a saved card pays for the cart. */
  override fun sendPayment(stripeToken: String?, cardWithCvcTokenId: String?) {
    purchase(stripeToken, cardWithCvcTokenId)
  }

  fun setPaymentState(paying: Boolean) {
    isPaying = paying
    Event("cmdNotifyPaymentProgress", flag = paying).postDelayed(0L)
  }

  /**
   * Returns null until model config has loaded. Each non-credit provider must enable Google Pay in
   * config. When that flag is absent, the default is true only for non-live build and server.
   */
  override fun isGooglePayAllowed(allowed: Boolean?): Boolean? {
    if (Dorderio.launchData == null) {
      return null
    }

    val cartProviders = licenseables.mapNotNull {
      if (it.requiredCredits > 0)
        null
      else
        it.provider
    }
    for (provider in cartProviders) {
      // Provider names use the "sstk" abbreviation, which is mapped to the config key
      // "shutterstock".
      val config = Dorderio.launchData?.optJSONObject(provider.replace("sstk", "shutterstock"))
      if (config == null || !config.optBoolean("google_pay_enabled", !AppConfig.isLiveBuild && !AppConfig.isLiveServer))
        return false
    }

    return allowed
  }

  fun updateViews() {
    val payMode = paymentMethod
    val credits = creditCount
    val insufficientCredits = credits < requiredCredits
    val creditsOnly = usesCreditsOnly

    cardNumberField?.setText(payMode.titleId!!)
    paymentLayout?.setStartIconDrawable(payMode.iconId!!)
    paymentLayout?.setStartIconTintList(
      when (payMode) {
        PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> null
        PaymentMethod.CARD -> ColorStateList.valueOf(activity.iconActiveColor)
      }
    )
    paymentLayout?.visibility =
      if (!insufficientCredits && !creditsOnly || !(upsellPrice <= 0.0)) View.VISIBLE else View.GONE
    cardWidget?.visibility =
      if ((!creditsOnly && !insufficientCredits || upsellPrice > 0.0) && payMode == PaymentMethod.CARD) View.VISIBLE else View.GONE
    creditsText?.let { view ->
      view.text = getQuantityString(
        R.plurals.p_you_have_d_credits,
        credits,
        colorToHex(colorResource(R.color.orange, view.context))
      ).toHtml()
      // A negative credit count hides the line, which keeps it hidden while credits are unknown.
      view.visibility = if (credits > -1 && licenseables.any { it.requiredCredits > 0 }) View.VISIBLE else View.GONE
    }

    upgradeButton?.setText(
      when {
        licenseables.any { it.businessUpsell } -> when {
          upsellModel.isNotEmpty() && currentCompany?.containsRight(upsellModel) == true -> R.string.action_continue
          upsellPrice > 0.0 -> R.string.start_subscription
          else -> R.string.upgrade_now
        }

        insufficientCredits && availableFreeTrialCredits(false) > 0 -> R.string.start_free_trial
        !insufficientCredits -> if (creditsOnly) R.string.use_credit else R.string.buy_and_use
        else -> R.string.upgrade_now
      }
    )
    // The secondary subscribe button appears only when credits are enabled and insufficient.
    secondaryButton?.visibility = if (!insufficientCredits || !isCreditsEnabled) View.GONE else View.VISIBLE
  }

  fun updatePriceText() {
    val totalCredits = requiredCredits
    val totalPrice = totalPrice

    summaryView?.let { view ->
      view.text = if (upsellPrice > 0.0) {
        priceContainer?.visibility = View.VISIBLE

        buildString {
          append(getStringResource(R.string.unlimited_chatgpt_and_premium_images))
          append('\n')
          append(formatString(R.string.billed_monthly_at_s, formatPrice(totalPrice)))
        }
      } else if (totalCredits > 0 && totalPrice > 0.0) {
        formatPrice(totalPrice) + " + " + getQuantityString(R.plurals.p_credits, totalCredits)
      } else if (totalCredits > 0) {
        getQuantityString(R.plurals.p_credits, totalCredits)
      } else {
        // A zero price hides the price container but still formats the text.
        if (totalPrice <= 0.0) {
          priceContainer?.visibility = View.GONE
        }
        formatPrice(totalPrice)
      }
    }
  }

  fun showBusinessUpsell() {
    when {
      !isOfflineMode -> {
        activity?.let {
          val url = Dorderio.launchData
            ?.optJSONObject("shutterstock")
            ?.let { shutterstock -> optStringNull("upsell_from_${userPlan().planId ?: "pro"}", null, shutterstock) }
            ?: (AppConfig.webUrl + "pricing/")
          it.startActivity<WebContainerActivity>("text" to url)
        }
      }

      // This path opens workspace creation with request code 9201, and its result is handled in
      // onActivityResult.
      isDorderioFlavor && !hasMicroAppFlavor ->
        activity?.startActivityForResult<AccountSetupActivity>(
          9201,
          "argCreateWorkspaceFlow" to true,
          "argReason" to "Business upsell"
        )

      else -> activity?.showUpgradeUrl(
        App.DORDERIO,
        RedirectTarget.UPGRADE.urlPath() + "?reason=Business_upsell&flow=business",
        "business upsell"
      )
    }
  }

  class ViewHolder(recycler: Recycler<Licenseable>, v: View) :
    RecyclerViewHolder<Licenseable>(recycler, v) {

    @JvmField
    val thumb: ImageView = v.findViewById(R.id.ivImage)

    @JvmField
    val description: android.widget.TextView = v.findViewById(R.id.tvDescription)

    @JvmField
    val price: android.widget.TextView = v.findViewById(R.id.tvProductPrice)

    init {
      setOnPositionClickListener(v.findViewById<View>(R.id.bRemove)) { position ->
        val payment = this.recycler as? LicensePayment
        // Removal is blocked while a payment is running, so the cart cannot change mid-purchase.
        if (payment != null && !payment.isPaying) {
          val item = recycler.remove(position)!!
          payment.onRemoveFromCart(item.licenseId, true)
        }
      }
    }

    override fun bind(position: Int, item: Licenseable) {
      description.text = item.description
      price.text = item.formattedPrice

      // With credits disabled, credit items hide their price and give the description three lines.
      if (!isCreditsEnabled) {
        val itemHasCredit = item.requiredCredits > 0

        price.visibility = if (itemHasCredit) View.GONE else View.VISIBLE

        (description.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
          (if (itemHasCredit) 4 else 8).toFloat().dpToPx().toInt()

        description.setLines(if (itemHasCredit) 3 else 1)
      }

      val thumbSize = item.thumbSize
      // A thumbnail URL from the item is used first. Otherwise the best version is picked for
      // tablet or phone size.
      val thumbUrl = item.thumbUrl ?: run {
        val fragment = recycler?.fragment as? ScreenFragment
        val tablet = if (fragment != null) fragment.isTablet else recycler?.rvScreen?.isTablet
        item.getBestThumbVersion(tablet == true)?.url
      }

      // Resizing happens only when both dimensions are positive.
      if (thumbSize != null && thumbSize.width > 0F && thumbSize.height > 0F) {
        loadPath(thumbUrl, Picasso.Priority.HIGH)
          .resizeTo(thumbSize.width, thumbSize.height)
          .centerCrop(Gravity.TOP or GravityCompat.START)
          .fetch(this, ThumbBitmapSetter)
      } else {
        loadPath(thumbUrl, Picasso.Priority.HIGH).into(thumb, this) { success ->
          if (!success) logWarning("Failed to load license thumbnail $thumbUrl")
        }
      }
    }
  }
}

/** The upgrade screen for [reason] ([allowLimitedOffer] / [proPlus] as startUpgradeActivity reads them; "Use paid ..." asks for pro plus). */
fun Context?.showProDialog(reason: String, allowLimitedOffer: Boolean, proPlus: Boolean) =
  startUpgradeActivity(reason, allowLimitedOffer = allowLimitedOffer, proPlus = proPlus)

/** The subscription offer from the licence checkout (the cart's credits fall short): the upgrade screen, reason "License payment" (GUESS: the name this checkout logs). */
/**
 * Credits the user may try for free: the server's pricing data ("free_trial_credits"; in the
 * [fallbackCase] "free_trial_credits_stripe", as the trial days' fallback keys) - GUESS keys. 0 in a
 * company flow, with credits off, or once credits were bought (as a trial ends with a purchase of
 * its plan). The figure only picks the pay button's wording; nothing here grants credits.
 */
fun availableFreeTrialCredits(fallbackCase: Boolean): Int {
  if (isInCompanyFlow || !isCreditsEnabled || hasCreditsPlan())
    return 0
  val pricing = Dorderio.launchData?.optJSONObject("pricing") ?: return 0
  return maxOf(0, pricing.optInt(if (fallbackCase) "free_trial_credits_stripe" else "free_trial_credits", 0))
}

fun Context?.showProSubscribe() = startUpgradeActivity("License payment")

/**
 * Opens the upgrade page [path] in [app] (signed in as the same user), or that app's store page when it
 * is not installed. [reason] names the trigger for the caller; the page gets it through [path]'s query.
 */
fun android.app.Activity?.showUpgradeUrl(app: App, path: String, @Suppress("UNUSED_PARAMETER") reason: String) = openInApp(app, path)
