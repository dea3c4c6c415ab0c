package com.fenvovel.castin

// Maps a list index to the content type of the item at that index.
class CastItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Each index reads items at call time, so it tracks the captured list, not a copy taken
     * earlier.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
