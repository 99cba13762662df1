package com.dorderio.app.utilities

/**
 * Shutterstock search is offered (the app setting and the current company allow it); the name
 * pickers use inside their own isShutterstockEnabled override.
 */
fun isShutterstockSupported(): Boolean = isShutterstockEnabled
