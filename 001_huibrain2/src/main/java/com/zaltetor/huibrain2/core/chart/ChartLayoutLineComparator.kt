/*
 * Sorts items ascending by the Float second of each Pair; any item that is not a Pair fails the
 * cast.
 */
package com.zaltetor.huibrain2.core.chart

import kotlin.comparisons.compareValues

// 按值排序（升序）
class ChartLayoutLineComparator<T> : java.util.Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, Float>).second, (b as Pair<*, Float>).second)
}
