package com.dorderio.app.viewmodel.qrcode

/** One-off things the QR code screen asks its host to do. */
sealed class QrEffect {
    /** The screen is done and closes. */
    object Finished : QrEffect()
    data class ShowMessage(val message: String) : QrEffect()
    /** Download the code as it is now. */
    object Download : QrEffect()
    /** Show [content] (the code's creation input) as a preview. */
    data class Preview(val content: String) : QrEffect()
    /** Insert the code made from [content] into the design. */
    data class Result(val content: String) : QrEffect()
}
