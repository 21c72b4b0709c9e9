/*
 * Passes elements between senders and suspended receivers through one lock-free list that holds
 * waiters of only one kind at a time. send resumes the oldest receiver, or else appends a
 * QueuedSend. receive polls the oldest send, or else appends a ReceiveOp and suspends. Each append
 * depends on the list's last node, and a refused append loops back to the hand-over, so a sender
 * and a receiver never both end up waiting.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.channel

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A channel whose waiting receivers and queued senders share one lock-free list: a sent element
 * goes straight to the first waiting receiver, or else waits in the list as a send op.
 */
abstract class AbstractChannel<E>(
    private val onUndeliveredElement: ((E) -> Unit)?
) : Sender<E> {
    private val queue = LockFreeLinkedListHead()

    /** True when no element is ever kept outside the list, so a receiver only finds queued sends. */
    protected abstract val isBufferAlwaysEmpty: Boolean

    /** True when no element can be kept without a receiver, so send fails unless one waits. */
    protected abstract val isBufferAlwaysFull: Boolean

    /** Returns [OFFER_SUCCESS] when the element was handed on or queued, else [OFFER_FAILED]. */
    override fun send(element: E): Any {
        while (true) {
            val receiver = queue.removeFirstIfIsInstanceOfOrPeekIf<ReceiveOp<E>> { false }
            if (receiver != null) {
                // tryResume gives null when the receiver was cancelled first, so the loop tries
                // the next one. onUndeliveredElement runs if the receiver is cancelled after it
                // has taken the element.
                val token = receiver.cont.tryResume(element, null) { onUndeliveredElement?.invoke(element) }
                if (token != null) {
                    receiver.cont.completeResume(token)
                    return OFFER_SUCCESS
                }
                continue
            }
            if (isBufferAlwaysFull) return OFFER_FAILED
            // Refused when a receiver was appended since the check; the loop then hands the
            // element to that receiver instead.
            if (queue.addLastIfPrev(QueuedSend(element)) { it !is ReceiveOp<*> }) return OFFER_SUCCESS
        }
    }

    /** Takes the oldest queued element, or suspends until a sender hands one over. */
    suspend fun receive(): E {
        val polled = poll()
        @Suppress("UNCHECKED_CAST")
        if (polled !== POLL_FAILED) return polled as E
        return suspendCancellableCoroutine { cont ->
            val waiter = ReceiveOp(cont)
            while (true) {
                if (queue.addLastIfPrev(waiter) { it !is AbstractSendOp }) {
                    // A cancelled receiver takes its node out, so later sends skip it.
                    cont.invokeOnCancellation { waiter.remove() }
                    return@suspendCancellableCoroutine
                }
                // The append is refused only when a send op is last, so one is polled. If another
                // receiver took it first, the loop tries the append again.
                val next = poll()
                if (next !== POLL_FAILED) {
                    @Suppress("UNCHECKED_CAST")
                    cont.resumeWith(Result.success(next as E))
                    return@suspendCancellableCoroutine
                }
            }
        }
    }

    private fun poll(): Any? {
        while (true) {
            // POLL_FAILED, not null, marks an empty list, since a queued element may itself be
            // null.
            val send = queue.removeFirstIfIsInstanceOfOrPeekIf<AbstractSendOp> { false } ?: return POLL_FAILED
            // A QueuedSend always prepares. A send op that refuses has already been removed, and
            // the next one is tried.
            if (send.tryPrepare(null) !== null) {
                send.complete()
                return send.tryResume()
            }
        }
    }

    private class ReceiveOp<E>(val cont: CancellableContinuation<E>) : LockFreeLinkedListNode()

    private class QueuedSend(private val element: Any?) : AbstractSendOp() {
        override fun tryResume(): Any? = element

        override fun tryPrepare(otherOp: PrepareOp?): Symbol? = SEND_RESUMED.also { otherOp?.finishPrepare() }

        override fun complete() {}
    }

    companion object {
        @JvmField
        val OFFER_SUCCESS: Any = Symbol("OFFER_SUCCESS")

        @JvmField
        val OFFER_FAILED: Any = Symbol("OFFER_FAILED")

        private val POLL_FAILED = Symbol("POLL_FAILED")
        private val SEND_RESUMED = Symbol("SEND_RESUMED")
    }
}
