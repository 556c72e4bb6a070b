/*
 * Cancels the waiting coroutine's continuation when the Play services task it awaits reports
 * cancellation.
 */
package com.solrira.app.data

import kotlinx.coroutines.CancellableContinuation

private class AwaitCancelCallback(
    private val continuation: CancellableContinuation<Any?>,
) : com.google.android.gms.tasks.OnCanceledListener {
    override fun onCanceled() {
        continuation.cancel()
    }
}
