package com.dorderio.app.viewmodel.qrcode

/** A picker or sheet open over the QR code screen. */
enum class QrViewModal {
    BackgroundColorPicker,
    CodeColorPicker,
    MoreInfoSheet
}
