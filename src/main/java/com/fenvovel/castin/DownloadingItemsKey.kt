package com.fenvovel.castin

// Maps a list index to the key of the item at that index.
class DownloadingItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Keys must be unique within the list, or the lazy list rejects them.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
