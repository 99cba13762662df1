package com.dorderio.app.viewmodel.qrcode

import android.graphics.Color

/**
 * What the QR code screen shows (kept as JSON in the saved state). [fields] holds every text field
 * from the start, since updates only rewrite fields already there.
 */
data class QrState(
    val mode: QrViewMode = QrViewMode.Qr,
    val fields: Map<QrViewTextField, QrFieldState> = QrViewTextField.values().associateWith { QrFieldState() },
    /** The link the code points to when it came from a pick rather than the text field. */
    val url: String = "",
    /** The link as the editor reported it, for display. */
    val displayUrl: String = "",
    /** Brightness adjustment of the code's colours; 0 leaves them as they are. */
    val brightness: Float = 0f,
    /** Saturation adjustment of the code's colours; 0 leaves them as they are. */
    val saturation: Float = 0f,
    /** Size of the logo in the middle, in percent of the code (0 to 24). */
    val logoSize: Int = 20,
    val modal: QrViewModal? = null,
    val isContactCardSaved: Boolean = false,
    val isUsingCustomColor: Boolean = false,
    /** The fields the user has focused so far. */
    val selectedFields: Set<QrViewTextField> = emptySet(),
    val hasSelection: Boolean = false,
    val isExpanded: Boolean = false,
    val hasContent: Boolean = false,
    /** Colour of the code itself. */
    val foreground: Int = Color.BLACK,
    /** Colour behind the code. */
    val background: Int = Color.WHITE,
    /** Blank margin around the code, in modules (4 is the standard quiet zone). */
    val padding: Int = 4,
    /** URL of the logo shown in the middle of the code, empty for none. */
    val image: String = ""
)
