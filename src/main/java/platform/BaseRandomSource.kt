/*
 * Lets each platform subclass supply its default Random through one overridable method.
 */
package platform

import kotlin.random.Random

/**
 * Names the Random that a platform uses by default.
 */
abstract class BaseRandomSource {
    abstract fun defaultRandom(): Random
}
