/*
 * Orders map entries whose values are Pairs by Pair.first descending; a null first sorts after
 * non-null ones.
 */
package com.quaririo.zhengdian.domain

class CupPocketBrandValueDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        ((b as Map.Entry<*, *>).value as Pair<*, *>).first as Comparable<*>?,
        ((a as Map.Entry<*, *>).value as Pair<*, *>).first as Comparable<*>?
    )
}
