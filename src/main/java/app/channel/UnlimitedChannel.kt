package app.channel

/**
 * The base class is told the buffer is always empty and never full, so an element that no receiver waits for queues.
 */
open class UnlimitedChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected final override val isBufferAlwaysEmpty: Boolean get() = true

    protected final override val isBufferAlwaysFull: Boolean get() = false
}
