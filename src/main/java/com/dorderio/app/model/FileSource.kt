/*
 * Lists the sources a user can pick files from, each tied to an App that supplies the package
 * name, title and icon id exposed through PickerItem. MY_PDFS is the only constant that replaces
 * the app's title and icon with its own resources.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.fileSourcePicker
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

enum class FileSource(
    key: TestKey,
    val app: App
) : PickerItem {
    MY_PDFS(fileSourcePicker.button.myPdfs, App.THIS) {
        override val iconId: Int = R.drawable.ic_folder_open_24dp

        override val title
            get() = getTextResource(R.string.my_pdfs)
    },
    FILES(fileSourcePicker.button.files, App.FILES),
    GOOGLE_DRIVE(fileSourcePicker.button.googleDrive, App.GOOGLE_DRIVE),
    ONEDRIVE(fileSourcePicker.button.oneDrive, App.ONEDRIVE),
    DROPBOX(fileSourcePicker.button.dropBox, App.DROPBOX),
    GALLERY(fileSourcePicker.button.gallery, App.GALLERY),
    GOOGLE_PHOTOS(
        fileSourcePicker.button.googlePhotos,
        App.GOOGLE_PHOTOS
    );

    override val icon: Drawable? = null

    override val titleId: Int? = null

    /**
     * The test key's string is reused as the content description, and the key itself is not kept
     * as a property.
     */
    override val contentDescription: String = key.key

    override val packageName
        get() = app.packageName

    override val title
        get() = app.title

    override val iconId
        get() = app.iconId
}
