/*
 * Process-wide and mutable: a null seed makes every generated sequence empty.
 */
package util

// 生成序列的初始值
object SequenceHelper {
    var seed: Any? = null

    fun initialValue(): Any? = seed
}
