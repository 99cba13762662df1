/*
 * Labels an entry as truncated value, underscore, key: (pro, 3.7) gives 3_pro.
 */
package com.dorderio.app.utilities

internal object CreditKeyLabel : (Map.Entry<String, Number>) -> String {
    override fun invoke(entry: Map.Entry<String, Number>): String =
        "${entry.value.toInt()}_${entry.key}"
}
