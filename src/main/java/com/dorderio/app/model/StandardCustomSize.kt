package com.dorderio.app.model

/** A standard size offered when making a custom format: its [name], [size] and [unit]. */
class StandardCustomSize(val name: String, val size: Size, val unit: String)
