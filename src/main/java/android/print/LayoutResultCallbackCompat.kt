package android.print

/**
 * Base of the layout callbacks the app hands to a PrintDocumentAdapter when it renders a PDF itself.
 * It lives in android.print because the framework's LayoutResultCallback constructor is package-private.
 */
abstract class LayoutResultCallbackCompat : PrintDocumentAdapter.LayoutResultCallback()
