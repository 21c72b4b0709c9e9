/*
 * Supplies a new DefaultRandomImpl as BaseRandomSource's default Random on each call, and
 * subclasses may override this.
 */
package random

import impl.DefaultRandomImpl
import kotlin.random.Random
import platform.BaseRandomSource

open class RandomSource: BaseRandomSource() {

    override fun defaultRandom(): Random {
        return DefaultRandomImpl()
    }
}
