package com.dorderio.app.utilities.editor

/** The lock the device gallery's video handling shares for its counters. */
object GalleryLock
