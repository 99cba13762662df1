package com.dorderio.core.base

/** Something that drops the state it holds when [clean] is called. */
fun interface Cleanable {
    fun clean()
}
