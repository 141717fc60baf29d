/*
 * Sorts dates newest first by comparing the second argument against the first.
 */
package org.garvitec.ui

import java.time.LocalDate

/** Orders days newest first. */
internal class DateDescendingComparator : Comparator<LocalDate> {
    override fun compare(a: LocalDate, b: LocalDate): Int = b.compareTo(a)
}
