/*
 * Hosts a WebView from a fixed layout. onScreenCreated finds the WebView, sets the keyboard to
 * resize mode, runs setupWebView, loads the initial URL and then calls onCreateView. Pause, resume
 * and destroy are forwarded to the WebView unless inflationFailed is set, and a back press goes
 * through the WebView's history first. WebClient upgrades cleartext links, hands URLs to
 * handleExternalUrl, hides the delayed progress indicator and shows an inline error if no page has
 * finished. ScrollViewInterface lets page script scroll the enclosing NestedScrollView.
 */
package com.dorderio.core.fragment

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.core.widget.NestedScrollView
import com.dorderio.app.fragments.CachedWebFragment
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getTextColorPrimary
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.setUp
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout
import com.dorderio.core.R.string as StringRes2

abstract class WebScreenFragment : ScreenFragment() {

  final override fun getLayoutRes() = Layout.fragment_webview

  lateinit var webView: WebView

  /**
   * Set when a delayed show of the progress indicator is pending; any hide clears it so the
   * delayed callback does nothing.
   */
  private var progressPending = false

  /**
   * Filled by findCachedView and cleared in onDestroyView, so views from a destroyed hierarchy are
   * not returned.
   */
  private val viewCache = mutableMapOf<Int, View>()

  override fun clearViewCache() {
    viewCache.clear()
  }

  final override fun onDestroyView() {
    // webView is a lateinit assigned in onScreenCreated, and each lifecycle call here that touches
    // it is guarded by inflationFailed.
    if (!inflationFailed)
      webView.destroy()

    super.onDestroyView()
    clearViewCache()
  }

  override fun onScreenCreated(state: Bundle?) {
    // The layout must contain a WebView with id wv; a null result fails this cast.
    webView = view?.findViewById<View>(Id.wv) as WebView

    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    setupWebView()

    // A null URL loads nothing, and loadUrl2 also skips an empty one.
    getInitialUrl()?.let { loadUrl2(it) }

    onCreateView(state)
  }

  final override fun onPause() {
    if (!inflationFailed)
      webView.onPause()

    super.onPause()
  }

  override fun onResume() {
    super.onResume()

    if (!inflationFailed)
      webView.onResume()
  }

  final override fun handleBackPress(): Boolean {
    // When shouldInterceptBack returns true, the back press goes to the superclass even if the
    // WebView has history.
    return if (!inflationFailed && webView.canGoBack() && !shouldInterceptBack()) {
      webView.goBack()
      true
    } else {
      super.handleBackPress()
    }
  }

  final override fun getMenuRes() = 0

  final override fun setMainProgressVisibility(value: Int) {
    findCachedView<View>(Id.progressMain)?.let { pMain ->
      if (value != View.VISIBLE) {
        progressPending = false

        super.setMainProgressVisibility(value)
      } else if (!progressPending && pMain.visibility != View.VISIBLE) {
        progressPending = true

        // Only show the progress if it is still requested after a short delay
        pMain.postDelayed({
          if (progressPending)
            super.setMainProgressVisibility(value)
        }, 500L)
      }
    }
  }

  open fun getInitialUrl(): String? = Logger2.fragmentUrl(this)

  open fun shouldInterceptBack(): Boolean = false

  fun loadUrl2(url: String) {
    if (TextUtils.isEmpty(url).not()) {
      webView.loadUrl(url)
    }
  }

  open fun onPageLoaded(url: String) {}
  open fun setupWebView() {
    val webView = webView

    // The interface is registered only when sv exists, since ScrollViewInterface dereferences it.
    if (findCachedView<NestedScrollView>(Id.sv) != null) {
      webView.addJavascriptInterface(ScrollViewInterface(), "ScrollView")
    }

    webView.setUp(-1)
    webView.webViewClient = WebClient()

    if (this is CachedWebFragment) {
      webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    // The indicator requested here is hidden by WebClient when a page finishes or an error is
    // received.
    setMainProgressVisibility(View.VISIBLE)
  }

  abstract fun handleExternalUrl(url: String): Boolean

  @Suppress("UNCHECKED_CAST")
  open fun <T : View?> findCachedView(id: Int): T? {
    val v = viewCache[id]

    if (v != null)
      return v as T

    return view?.findViewById<View>(id)?.also {
      viewCache[id] = it
    } as T?
  }

  inner class WebClient : WebViewClient() {
    var hasLoaded = false

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      request.url?.let { url ->
        val urlStr = url.toString()

        // Cleartext loads are upgraded to HTTPS on Android 9 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && urlStr.startsWith("http://", true)) {
          // Returning true stops the WebView from also loading the original URL.
          loadUrl2(urlStr.replaceFirst("http://", "https://", true))
          return true
        } else if (handleExternalUrl(request.url.toString())) {
          return true
        }
      }

      return false
    }

    override fun onPageFinished(view: WebView, url: String) {
      super.onPageFinished(view, url)

      setMainProgressVisibility(View.GONE)

      onPageLoaded(url)
      // Set after the first finished page, so later errors no longer replace the content.
      hasLoaded = true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      super.onReceivedError(view, request, error)
      setMainProgressVisibility(View.GONE)

      // Example: if the first load fails, the page becomes centered error text in the primary text
      // color.
      if (!hasLoaded) {
        val errorString = getTextResource(StringRes2.terrible_failure)
        val textColor = formatColorHex(getTextColorPrimary(activity))

        webView.loadDataWithBaseURL(null, "<br/><br/><br/><br/><p><center><font color='$textColor'>$errorString</font></center></p>", "text/html", "utf-8", null)
        webView.scrollTo(0, 0)
      }
    }
  }

  inner class ScrollViewInterface {
    @JavascriptInterface
    @Keep
    fun scrollTo(contentHeight: Int) = webView.post {
      val group = findCachedView<NestedScrollView>(Id.sv)!!.getChildAt(0) as ViewGroup
      // Example: children of heights 120 and 80 above the WebView give 200, and contentHeight is
      // then converted by dpToPx and added.
      val pixels = (0 until group.childCount).map { group.getChildAt(it) }.takeWhile { it != webView }.sumOf { it.height }
      val scrollTo = pixels + dpToPx(contentHeight).toInt()

      findCachedView<NestedScrollView>(Id.sv)!!.scrollTo(0, scrollTo)
    }.let { }

  }

  companion object
}
