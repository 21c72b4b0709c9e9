package app.channel

import kotlinx.coroutines.internal.m_2
import kotlinx.coroutines.internal.w_2

abstract class AbstractSendOp : m_2() {
    abstract fun tryResume(): Any?

    abstract fun tryPrepare(otherOp: m_2.b_2?): w_2?

    abstract fun complete()

    /**
     * This does nothing by default, so subclasses override it only if they react to closing.
     */
    open fun onClosed() {}
}
