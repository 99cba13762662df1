package com.dorderio.app.model

/** Direction of a project's running transfer to or from the server. */
enum class TransferState {
    UPLOADING,
    DOWNLOADING
}
