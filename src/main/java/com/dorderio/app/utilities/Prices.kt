package com.dorderio.app.utilities

/** A price in US dollars with its sign, e.g. "$14.99": the currency card payments and fallback prices are in. */
fun Double.formatPrice(): String = currencyFormat("$").format(this)

@JvmName("formatPriceOf")
fun formatPrice(price: Double): String = price.formatPrice()

fun Double.formatUsd(): String = formatPrice()
