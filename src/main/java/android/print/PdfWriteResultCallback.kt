package android.print

/**
 * Base of the write callbacks the app hands to a PrintDocumentAdapter when it renders a PDF itself.
 * It lives in android.print because the framework's WriteResultCallback constructor is package-private.
 */
abstract class PdfWriteResultCallback : PrintDocumentAdapter.WriteResultCallback()
