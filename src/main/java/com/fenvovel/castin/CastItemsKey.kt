package com.fenvovel.castin

// Maps a list index to the key of the item at that index.
class CastItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException if the index is past the end of items, so the list must not
     * change between count and lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
