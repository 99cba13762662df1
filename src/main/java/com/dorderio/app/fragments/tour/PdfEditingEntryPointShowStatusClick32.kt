package com.dorderio.app.fragments.tour

// No-op handler
internal suspend fun showStatusClick32(value: Long) {
}
