package com.quaririo.zhengdian.domain

// 次数: visitCount DESC → storeName ASC → latestDatetime DESC
class AllStoresVisitCountDescComparator<T> : Comparator<T> {
    /**
     * Most visits first. Later stages only see equal counts.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StoreSummary).visitCount, (a as StoreSummary).visitCount)
}
