/*
 * Adapts a step function to a Sequence; every iterator() call starts a fresh GeneratorIterator
 * over this generator.
 */
package app.generator

// 以 SequenceHelper 的初始值开始, 每一步由 step 给出下一个值, 为 null 时结束
class SequenceGenerator<T : Any>(val step: Step<T>) : Sequence<T> {

    fun interface Step<T : Any> {
        fun next(value: T): T?
    }

    override fun iterator(): Iterator<T> = GeneratorIterator(this)
}
