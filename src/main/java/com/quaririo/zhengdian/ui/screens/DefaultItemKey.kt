package com.quaririo.zhengdian.ui.screens

// Default content type for indexed items: always null.
internal class DefaultContentType(
    private val items: List<HomeJournalStreamLogic.StreamListItem>,
) : (Int) -> Any? {
    /**
     * A null content type puts every item in the same reuse group.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
