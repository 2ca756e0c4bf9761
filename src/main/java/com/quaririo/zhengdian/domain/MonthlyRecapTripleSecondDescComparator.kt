/*
 * Orders Triples by their second component descending; a null second sorts last.
 */
package com.quaririo.zhengdian.domain

class MonthlyRecapTripleSecondDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, *>).second as Comparable<*>?, (a as Triple<*, *, *>).second as Comparable<*>?)
}
