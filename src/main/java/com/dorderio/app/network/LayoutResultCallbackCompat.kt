package com.dorderio.app.network

import android.print.PrintDocumentAdapter

/** Base of the layout callbacks the app hands to a PrintDocumentAdapter when it renders a PDF itself. */
abstract class LayoutResultCallbackCompat : PrintDocumentAdapter.LayoutResultCallback()
