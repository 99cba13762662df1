/*
 * Fills the FormatCreator's name, width, height and unit inputs from the standard size at the
 * chosen index. The name is overwritten only when it is empty or still holds one of these standard
 * names, so a name the user typed is kept.
 */
package com.dorderio.app.activity.main

import androidx.core.view.get
import com.dorderio.app.model.StandardCustomSize
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.normalizeDecimal
import java.util.concurrent.CancellationException

class SelectStandardSize(
    private val relevantStandardCustomSizes: List<StandardCustomSize>,
    private val formatCreator: FormatCreator
) : Function1<Int, Unit> {

    override fun invoke(item: Int) {
        val s = relevantStandardCustomSizes[item]

        with(formatCreator) {
            if (nameEditText?.getTrimmedText().isNullOrEmpty() || relevantStandardCustomSizes.any { it.name == nameEditText?.getTrimmedText() })
                nameEditText?.setText(s.name)
            widthText?.setText(normalizeDecimal(s.size.currentWidth.toString()))
            heightText?.setText(normalizeDecimal(s.size.currentHeight.toString()))

            // If no spec unit matches, indexOfFirst returns -1 and the child lookup throws. Such
            // errors are logged at level 6, while cancellation is rethrown.
            try {
                unitGroup?.let {
                    val i = standardSizeSpecs.indexOfFirst { it.unit.equals(s.unit, true) }
                    it.check(it[i].id)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                Logger2.log(6, e)
            }
        }
    }

}
