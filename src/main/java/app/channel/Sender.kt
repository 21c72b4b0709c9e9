/*
 * Declares one operation, send, which takes an element and returns an untyped result.
 */
package app.channel

interface Sender<E> {
    fun send(element: E): Any
}
