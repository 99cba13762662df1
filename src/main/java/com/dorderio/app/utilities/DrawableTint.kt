package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable

/*
 * Call forms of setDrawableBackgroundColor (ProjectParsing): fills a shape, gradient or colour drawable
 * with a colour, bordered when the colour is too close to [oppositeColor] (the colour around it).
 */

fun tintBackground(drawable: Drawable, color: Int, oppositeColor: Int, context: Context?, solid: Boolean = false) =
    setDrawableBackgroundColor(drawable, color, oppositeColor, context, solid)

fun Drawable.tintBackground(color: Int, oppositeColor: Int, context: Context?) =
    setDrawableBackgroundColor(this, color, oppositeColor, context)

fun Drawable.tintShape(color: Int, oppositeColor: Int, context: Context?) =
    setDrawableBackgroundColor(this, color, oppositeColor, context)

fun Drawable.applyColor(color: Int, oppositeColor: Int, context: Context?, solid: Boolean = false) =
    setDrawableBackgroundColor(this, color, oppositeColor, context, solid)
