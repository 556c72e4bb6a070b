/*
 * Adapts a Play services success listener to a plain result-handling function.
 */
package com.solrira.app.data

private class OnSuccessCallback(private val onResult: (Any?) -> Unit) :
    com.google.android.gms.tasks.OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) { onResult(result) }
}
