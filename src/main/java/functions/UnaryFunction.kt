/*
 * Declares a one-argument function type that is called with call syntax.
 */
package functions

interface UnaryFunction<P1, out R> : Function<R> {
    operator fun invoke(input: P1): R
}
