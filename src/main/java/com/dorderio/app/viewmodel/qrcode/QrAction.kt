package com.dorderio.app.viewmodel.qrcode

/** What the user did on the QR code screen; QrViewModel.handle turns each into state or effects. */
sealed class QrAction {
    /** A picked item that links somewhere. */
    interface Licensable {
        val url: String?
    }

    object ClearUrl : QrAction()
    data class BrightnessChanged(val value: Float) : QrAction()
    object Close : QrAction()
    /** The code's content as the editor reported it (a quoted, escaped string). */
    data class ContentChanged(val content: String) : QrAction()
    data class FieldFocused(val field: QrViewTextField) : QrAction()
    object Done : QrAction()
    object Dismiss : QrAction()
    object PickBackgroundColor : QrAction()
    object PickCodeColor : QrAction()
    object Insert : QrAction()
    object Preview : QrAction()
    object ToggleExpanded : QrAction()
    object MoreInfo : QrAction()
    data class BirthdayChanged(val day: Int, val month: Int, val year: Int) : QrAction()
    data class LicenseSelected(val licensable: Licensable?) : QrAction()
    data class ModeChanged(val mode: QrViewMode) : QrAction()
    data class SaturationChanged(val value: Float) : QrAction()
    data class LogoSizeChanged(val value: Int) : QrAction()
    data class TextChanged(val field: QrViewTextField, val text: String) : QrAction()
    object Back : QrAction()
    object ViewCreated : QrAction()
}
