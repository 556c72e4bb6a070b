/*
 * A function that returns a null key for any item it receives.
 */
package com.solrira.app.ui

private object PlaylistItemsNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
