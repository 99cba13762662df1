package com.dorderio.app.widget

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileSource
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.PickerDialog
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.screenId

/**
 * Where to pick a file from (FILE_PICKER): the user's PDFs in the app, the device's files, or a
 * cloud or photo app that is installed. The picked file goes back to the screen that opened the
 * picker ("argRequesterId") as cmdFileSelected (value = requester, payload and secondaryPayload = the uri), or
 * cmdFilesSelected with a list of uris when several may be picked ("argMultiSelect"). Choosing
 * MY_PDFS posts cmdExecuteAction with that source, and the requester lists its PDFs itself.
 *
 * Arguments: "argMimeType" (default any), "android.intent.extra.MIME_TYPES" (several accepted
 * types), "argTitle" (the header).
 */
class FilePicker : PickerDialog<FileSource>() {

    override val title = "File Picker"

    override val subtitle: CharSequence? get() = arguments?.getCharSequence("argTitle")

    private val mimeType: String get() = arguments?.getString("argMimeType") ?: "*/*"

    private val mimeTypes: Array<String>? get() = arguments?.getStringArray(Intent.EXTRA_MIME_TYPES)

    private val multiSelect: Boolean get() = arguments?.getBoolean("argMultiSelect") == true

    private val requesterId: Int get() = screenId.toInt()

    private val acceptsImages: Boolean
        get() = mimeType.startsWith("image/") || mimeTypes?.any { it.startsWith("image/") } == true

    private val acceptsPdf: Boolean
        get() = mimeType == "application/pdf" || mimeTypes?.contains("application/pdf") == true

    private val openDocument = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            val uris = data.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data.data)

            when {
                uris.isEmpty() -> {}
                multiSelect -> Event("cmdFilesSelected", value = requesterId, payload = ArrayList(uris), secondaryPayload = ArrayList(uris)).postDelayed(0L)
                else -> Event("cmdFileSelected", value = requesterId, payload = uris.first(), secondaryPayload = uris.first()).postDelayed(0L)
            }
        }
        dismiss()
    }

    override fun getItems(): List<FileSource> {
        val context = context ?: return emptyList()

        return FileSource.values().filter { source ->
            when (source) {
                FileSource.MY_PDFS -> acceptsPdf
                FileSource.GALLERY, FileSource.GOOGLE_PHOTOS -> acceptsImages && source.app.isAvailable(context)
                else -> source.app.isAvailable(context)
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val source = itemList[position]

        Analytics.logEventWithData("File source picked", mapOf("source" to source.nameLowercase))

        if (source == FileSource.MY_PDFS) {
            Event("cmdExecuteAction", value = requesterId, payload = source).postDelayed(0L)
            dismiss()
            return
        }

        val intent = if (source == FileSource.GALLERY || source == FileSource.GOOGLE_PHOTOS)
            Intent(Intent.ACTION_GET_CONTENT)
        else
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)

        intent.type = mimeType
        mimeTypes?.let { intent.putExtra(Intent.EXTRA_MIME_TYPES, it) }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
        source.app.packageName.takeIf { it.isNotEmpty() }?.let { intent.setPackage(it) }

        try {
            openDocument.launch(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // The source app can't open documents: fall back to the system picker
            openDocument.launch(intent.setPackage(null))
        }
    }
}
