package com.fenvovel.castin

// Maps a list index to the content type of the item at that index.
class CompletedItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Reads items at call time, so the result follows the captured list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
