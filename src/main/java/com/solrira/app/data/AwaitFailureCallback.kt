/*
 * Resumes a suspended coroutine with the task's exception, so the awaiting call throws it at its
 * suspension point.
 */
package com.solrira.app.data

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

private class AwaitFailureCallback(
    private val continuation: CancellableContinuation<Any?>,
) : com.google.android.gms.tasks.OnFailureListener {
    override fun onFailure(e: Exception) { continuation.resumeWithException(e) }
}
