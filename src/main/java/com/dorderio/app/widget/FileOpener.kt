package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.openFile
import com.dorderio.core.fragment.PickerDialog
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import java.io.File

/**
 * Lists the files a finished job produced ("item" = their paths as a JSON array; "argTitle" = the
 * header) and opens the tapped one in an app that can show it.
 */
class FileOpener : PickerDialog<FileOpener.OpenableFile>() {

    /** A produced file, listed by its name. */
    class OpenableFile(val file: File) : RecyclerItem {
        override val title: String get() = file.name
        override val titleId: Int? get() = null
        override val icon: Drawable? get() = null
        override val iconId: Int
            get() = if (file.extension.equals("pdf", true)) R.drawable.ic_picture_as_pdf_24dp else R.drawable.ic_insert_drive_file_24dp
        override val contentDescription: String get() = file.name
    }

    override val title = "File Opener"

    override val subtitle: CharSequence? get() = arguments?.getCharSequence("argTitle")

    override fun getItems(): List<OpenableFile> =
        arguments?.getString("item")?.fromJsonOrNull<List<String>>()?.map { OpenableFile(File(it)) }.orEmpty()

    override fun onItemClick(v: View, position: Int) {
        val file = itemList[position].file
        val context = activity ?: return

        Analytics.logEventWithData("Produced file opened", mapOf("extension" to file.extension))

        // The activity's scope, so the opening survives this dialog's dismissal. A PDF may be
        // opened by this app as well (to import it), as FileOpenHandler does.
        lifecycleActivity?.lifecycleScope?.launch {
            openFile(context, file, !file.extension.equals("pdf", true), R.string.unable_open_file)
        }
        dismiss()
    }
}
