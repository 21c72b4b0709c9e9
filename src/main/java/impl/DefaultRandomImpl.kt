/*
 * Each call draws from the calling thread's own generator, so threads share no random state.
 */
package impl

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

/**
 * A Random over the calling thread's ThreadLocalRandom.
 */
class DefaultRandomImpl : Random() {
    /**
     * Keeps the top bitCount bits, so 8 gives 0 to 255. With bitCount 0 the shift wraps and the
     * mask becomes 0, so the result is 0.
     */
    override fun nextBits(bitCount: Int): Int =
        (ThreadLocalRandom.current().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
}
