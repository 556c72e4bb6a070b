/*
 * Resumes a suspended coroutine with a task's untyped result, invoked as a plain one-argument
 * function.
 */
package com.solrira.app.data

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class AwaitSuccessCallback(
    private val continuation: CancellableContinuation<Any?>,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) { continuation.resume(result) }
}
