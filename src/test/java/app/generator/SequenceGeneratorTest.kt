/*
 * Checks that generated sequences start at the shared seed, follow the step until it returns null,
 * and stay empty for a null seed.
 */
package app.generator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import util.SequenceHelper

class SequenceGeneratorTest {
    /**
     * From seed 1 this yields 1 up to 64; 128 fails the bound, so the step returns null and
     * iteration ends.
     */
    private val doubling = SequenceGenerator<Int> { value -> (value * 2).takeIf { it < 100 } }

    @Test
    fun iteratesSeedThenStepsUntilStepGivesNull() {
        SequenceHelper.seed = 1
        assertEquals(listOf(1, 2, 4, 8, 16, 32, 64), doubling.toList())

        val iterator = doubling.iterator()
        repeat(7) { iterator.next() }
        assertFalse(iterator.hasNext())
        assertEquals(NoSuchElementException::class.java, runCatching { iterator.next() }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun nullSeedGivesEmptySequence() {
        SequenceHelper.seed = null
        assertFalse(doubling.iterator().hasNext())
        assertEquals(emptyList<Int>(), doubling.toList())
    }
}
