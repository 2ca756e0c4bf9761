/*
 * Wraps a cluster selection as a no-argument function that fires haptic feedback first, then
 * reports the captured cluster.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.domain.StickerCluster

internal class MeHarvestSheetsAllCitiesSelectAction(
    private val triggerHaptic: () -> Unit,
    private val onSelectCluster: (StickerCluster) -> Unit,
    private val cluster: StickerCluster
) : () -> Unit {
    override fun invoke() {
        triggerHaptic()
        onSelectCluster(cluster)
    }
}
