/*
 * Keeps a Compose-observable stack of fullscreen modals, with the last entry on top. push gives an
 * entry a new id and attaches it. attach and remove match entries by id rather than by identity,
 * so an id appears in the stack at most once.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

class FullscreenModalController {
    private var nextId: Long = 1L
    private val _entries = mutableStateListOf<FullscreenModalEntry>()

    val entries: List<FullscreenModalEntry> get() = _entries
    val topEntry: FullscreenModalEntry? get() = _entries.lastOrNull()
    val isShowing: Boolean get() = _entries.isNotEmpty()

    internal fun allocateId(): Long = nextId++

    fun push(
        lightSystemBars: Boolean,
        onDismiss: () -> Unit,
        content: @Composable () -> Unit
    ): FullscreenModalEntry {
        val entry = FullscreenModalEntry(
            id = allocateId(),
            lightSystemBars = lightSystemBars,
            onDismiss = onDismiss,
            content = content
        )
        attach(entry)
        return entry
    }

    internal fun attach(entry: FullscreenModalEntry) {
        if (_entries.any { it.id == entry.id }) return
        _entries.add(entry)
    }

    fun remove(entry: FullscreenModalEntry) {
        _entries.removeAll { it.id == entry.id }
    }

    fun dismissTop(): Boolean {
        val top = topEntry ?: return false
        // This call does not remove the entry; removal is left to the callback. A false result
        // means no modal was showing.
        top.onDismiss()
        return true
    }
}
