package com.dorderio.app.model

/** A brand kit asset that keeps the size of its original file. */
interface SizedBrandKitAsset {
    val size: Size
}

/** Progress of a file job as a notification shows it (the same data as [ConversionStatus]). */
typealias ProgressInfo = ConversionStatus
