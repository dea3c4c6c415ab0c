package com.fenvovel.castin

// Default content type for the cast item list: every item has none.
object CastItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every row in one shared content type, so any row's layout can be reused
     * for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
