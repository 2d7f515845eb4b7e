@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs this block right here in the current thread without dispatch, inside the thread context of
 * [completion]. If the block completes with a result or an exception, resumes [completion].
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // The coroutine's creation is reported to the debug probes before it starts.
    probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context's thread-local values are installed for the synchronous part of the block.
        // The finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, completion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw goes to completion. Returning here keeps it from also being resumed
        // with a value.
        completion.resumeWithException(e)
        return
    }
    // On suspension, completion is resumed later by the coroutine itself. Only an immediate result
    // is delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        completion.resume(value as T)
    }
}
