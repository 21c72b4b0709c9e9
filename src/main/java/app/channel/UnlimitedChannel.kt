package app.channel

/**
 * The base class is told the buffer is both always empty and always full.
 */
open class UnlimitedChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected final override val isBufferAlwaysEmpty: Boolean get() = true

    protected final override val isBufferAlwaysFull: Boolean get() = true
}
