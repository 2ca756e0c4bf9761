/*
 * A snapshot-state map ties each tracked card to its window bounds: track's modifier refreshes the
 * entry on each positioning pass, and orderedGroups reads the map sorted by position.
 */
package com.quaririo.zhengdian.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import com.quaririo.zhengdian.data.map.CityGroupId

/** Tracks the on-screen city cards and reports their groups in top-to-bottom, left-to-right order. */
internal class VisibleCityCards {
    /**
     * Keyed by a per-call-site token rather than group id, so several cards can share one group.
     */
    private val cards = mutableStateMapOf<Any, Card>()

    fun orderedGroups(): List<CityGroupId> =
        cards.values
            .sortedWith(compareBy<Card> { it.bounds.top }.thenBy { it.bounds.left })
            .map { it.id }
            .distinct()

    @Composable
    fun track(modifier: Modifier, id: CityGroupId?): Modifier {
        if (id == null) return modifier
        // When this tracker or the id changes, a new token is created and the effect drops the old
        // entry.
        val token = remember(this, id) { Any() }
        DisposableEffect(this, token) { onDispose { cards.remove(token) } }
        return modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Empty bounds remove the card.
            if (bounds.isEmpty) cards.remove(token) else cards[token] = Card(id, bounds)
        }
    }

    private data class Card(val id: CityGroupId, val bounds: Rect)
}
