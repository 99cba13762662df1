package com.dorderio.app.utilities

/** The outcome of an in-app billing call: the billing response code and its message. */
class BillingOutcome(@JvmField val response: Int, @JvmField val message: String)
