package com.fenvovel.castin

// Default content type for the completed list: every item has none.
object CompletedItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null content type lets every completed row share reuse slots.
     */
    override fun invoke(item: Any?): Nothing? = null
}
