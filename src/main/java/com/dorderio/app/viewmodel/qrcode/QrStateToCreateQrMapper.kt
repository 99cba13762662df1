/*
 * Serializes the QR screen state into a JSON string. The mode picks either a URL payload or a
 * vCard object built from the text fields. Colors, padding and an optional logo image then go
 * under options, and a preview flag is added when asked for. The work runs on the Default
 * dispatcher.
 */
package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.httpClient
import com.dorderio.core.base.formatColorHex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Converts [QrState] into JSON input for QR code creation.
 */
class QrStateToCreateQrMapper {

    /**
     * Converts [state] into input text for the QR creation service.
     */
    suspend fun map(state: QrState, previewMode: Boolean): String = withContext(Dispatchers.Default) {
        val client: OkHttpClient = httpClient

        val json = JSONObject()

        val fields = state.fields

        // Any mode other than Qr yields a vCard. Every field read below uses !!, so a missing
        // entry in fields throws NullPointerException.
        if (state.mode == QrViewMode.Qr) {
            json.put("type", "url")
            json.put("data", fields[QrViewTextField.Url]!!.value)
        } else {
            json.put("type", "vcard")

            val vcardData = JSONObject()

            vcardData.put("firstName", fields[QrViewTextField.FirstName]!!.value)
            vcardData.put("lastName", fields[QrViewTextField.LastName]!!.value)
            vcardData.put("phone", fields[QrViewTextField.Phone]!!.value)
            vcardData.put("email", fields[QrViewTextField.Email]!!.value)
            vcardData.put("jobTitle", fields[QrViewTextField.JobTitle]!!.value)
            vcardData.put("company", fields[QrViewTextField.Company]!!.value)

            // The single address field is sent as the house line of a HOME-type address.
            val address = JSONObject()
            address.put("house", fields[QrViewTextField.Address]!!.value)
            address.put("type", "HOME")
            vcardData.put("address", address)

            vcardData.put("website", fields[QrViewTextField.WebsiteLink]!!.value)
            // The birthday is kept as day/month/year; it goes year first, padded, e.g. "12/5/1990" gives "1990-05-12".
            vcardData.put("dateOfBirth", fields[QrViewTextField.Birthday]!!.value.split("/").reversed().joinToString("-") { if (it.isEmpty()) it else it.padStart(2, '0') })

            json.put("data", vcardData)
        }

        val options = JSONObject()
        options.put("foreground", state.foreground.formatColorHex())
        options.put("background", state.background.formatColorHex())
        options.put("padding", state.padding)
        val image = state.image
        // The image entry is added only when image is non-empty, and its size is fixed at 20% in
        // each direction.
        if (image.isNotEmpty()) {
            val imageOptions = JSONObject()
            imageOptions.put("url", image)
            imageOptions.put("width", "20%")
            imageOptions.put("height", "20%")
            options.put("image", imageOptions)
        }

        json.put("options", options)

        // When previewMode is false, the preview key is left out entirely rather than set to
        // false.
        if (previewMode)
            json.put("preview", true)

        json.toString()
    }
}
