/*
 * Holds the counts, preview tickets and top brands for one summary.
 */
package com.quaririo.zhengdian.domain

data class CupPocketSummary(
    val litCount: Int,
    val wallCapacity: Int = 1000,
    val totalCupEntries: Int,
    val previewTickets: List<CupPocketTicket>,
    val topBrands: List<PickupBrand>,
) {
    /**
     * This depends only on totalCupEntries, whatever litCount or the lists hold.
     */
    val isEmpty: Boolean get() = totalCupEntries == 0
}
