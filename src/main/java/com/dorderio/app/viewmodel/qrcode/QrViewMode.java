/*
 * Declares two data-free constants, Qr and ContactCard, with no further state.
 */
package com.dorderio.app.viewmodel.qrcode;

public enum QrViewMode {
    Qr,
    ContactCard
}
