/*
 * Abstract node for a lock-free linked list: subclasses supply the resume, prepare and complete
 * steps, and onClosed does nothing unless overridden.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")
@file:OptIn(InternalCoroutinesApi::class)

package app.channel

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

abstract class AbstractSendOp : LockFreeLinkedListNode() {
    abstract fun tryResume(): Any?

    abstract fun tryPrepare(otherOp: PrepareOp?): Symbol?

    abstract fun complete()

    open fun onClosed() {}
}
