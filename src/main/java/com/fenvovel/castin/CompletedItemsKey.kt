package com.fenvovel.castin

// Maps a list index to the key of the item at that index.
class CompletedItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Keys must be unique within this list, or the lazy list rejects them.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
