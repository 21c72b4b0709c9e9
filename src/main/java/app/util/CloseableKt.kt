/*
 * Closes the receiver if it is non-null; when cause is set, any failure from close is added to
 * cause as suppressed.
 */
package app.util

import java.io.Closeable

@PublishedApi
@SinceKotlin("1.1")
internal inline fun Closeable?.closeFinally(cause: Throwable?) = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
