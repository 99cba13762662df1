/*
 * Declares ten data-free constants, one per field name from Url to Birthday.
 */
package com.dorderio.app.viewmodel.qrcode;

public enum QrViewTextField {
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
