package com.fenvovel.castin

// Default content type for the downloading list: every item has none.
object DownloadingItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null content type lets every downloading row share reuse slots.
     */
    override fun invoke(item: Any?): Nothing? = null
}
