package com.dorderio.app.utilities

/**
 * Marks a screen that sells through the store itself (an offer or purchase screen): limited offers
 * never open over it.
 */
interface BillingProvider
