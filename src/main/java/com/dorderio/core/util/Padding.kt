package com.dorderio.core.util

import android.view.View
import androidx.annotation.Px

/*
 * Setting one side (or one axis) of a view's padding, keeping the others. Each comes as an
 * extension and in the (value, view) form.
 */

fun View.setPaddingLeft(@Px left: Int) = setPadding(left, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingTop(@Px top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

fun View.setPaddingRight(@Px right: Int) = setPadding(paddingLeft, paddingTop, right, paddingBottom)

fun View.setPaddingBottom(@Px bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)

/** Left and right padding. */
fun View.setPaddingHorizontal(@Px horizontal: Int) = setPadding(horizontal, paddingTop, horizontal, paddingBottom)

/** Top and bottom padding. */
fun View.setPaddingVertical(@Px vertical: Int) = setPadding(paddingLeft, vertical, paddingRight, vertical)

fun setPaddingLeft(@Px left: Int, view: View) = view.setPaddingLeft(left)

fun setPaddingTop(@Px top: Int, view: View) = view.setPaddingTop(top)

fun setTopPadding(@Px top: Int, view: View) = view.setPaddingTop(top)

fun setPaddingRight(@Px right: Int, view: View) = view.setPaddingRight(right)

fun setPaddingBottom(@Px bottom: Int, view: View) = view.setPaddingBottom(bottom)

fun setPaddingHorizontal(@Px horizontal: Int, view: View) = view.setPaddingHorizontal(horizontal)

fun setPaddingVertical(@Px vertical: Int, view: View) = view.setPaddingVertical(vertical)

/** The same padding on all four sides. */
fun pad(@Px padding: Int, view: View) = view.setPadding(padding, padding, padding, padding)

/** Sets this value (px) as the top padding of [view]. */
infix fun Int.childAt(view: View) = view.setPaddingTop(this)

/** The same padding on all four sides of [view] (see pad). */
fun applyPadding(@Px padding: Int, view: View) = pad(padding, view)
