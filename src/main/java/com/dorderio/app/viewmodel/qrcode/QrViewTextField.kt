package com.dorderio.app.viewmodel.qrcode

/** The text fields of the QR code screen: the link, and the contact card's fields. */
enum class QrViewTextField {
    Url,
    FirstName,
    LastName,
    Phone,
    Email,
    JobTitle,
    Company,
    Address,
    WebsiteLink,
    Birthday
}
