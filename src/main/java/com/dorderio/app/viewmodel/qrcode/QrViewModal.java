/*
 * Declares three data-free constants: MoreInfoSheet, BackgroundColorPicker and CodeColorPicker.
 */
package com.dorderio.app.viewmodel.qrcode;

public enum QrViewModal {
    MoreInfoSheet,
    BackgroundColorPicker,
    CodeColorPicker
}
