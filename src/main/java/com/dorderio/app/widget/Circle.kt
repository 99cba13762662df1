package com.dorderio.app.widget

/** A circle placed in a layout: centre ([x], [y]) and [radius], in pixels. */
data class Circle(val x: Double, val y: Double, val radius: Double)
