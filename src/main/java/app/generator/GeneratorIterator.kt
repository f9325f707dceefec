/*
 * Lazily yields a sequence whose first element comes from SequenceHelper and whose later elements
 * come from source.step applied to the previous one, ending at the first null. hasNext and next
 * share one state field, so calling either one computes at most one element ahead.
 */
package app.generator

import util.SequenceHelper
import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
class GeneratorIterator<T : Any>(
    val source: SequenceGenerator<T>) : Iterator<T> {

    var state = InitialState
    var current: T? = null

    fun computeNext() {
        val nextValue: T? = when (state) {
            InitialState -> SequenceHelper.initialValue() as T?
            else -> source.step.next(current!!)
        }
        current = nextValue

        // Once the state is Stopped (0), the negative-state check in hasNext and next never runs
        // again, so iteration stays finished.
        state = if (nextValue == null) State_Stopped else State_HasValue
    }
    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == State_HasValue
    }
    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == State_Stopped)
            throw NoSuchElementException()

        val value = current as T
        state = State_NotReady
        return value
    }

    // 迭代状态
    private companion object {
        const val InitialState = -2
        const val State_NotReady = -1
        const val State_Stopped = 0
        const val State_HasValue = 1
    }
}
