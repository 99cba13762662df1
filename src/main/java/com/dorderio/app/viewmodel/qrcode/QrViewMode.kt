package com.dorderio.app.viewmodel.qrcode

/** What the QR code encodes: a link, or a contact card. */
enum class QrViewMode {
    Qr,
    ContactCard
}
