/*
 * Pads a view by the system bar insets on each insets pass.
 */
package insets

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

// 按系统栏的大小为视图留出内边距
class InsetsListener : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Bars of left 1, top 24, right 3 and bottom 48 become exactly that padding, replacing
        // whatever padding the view had.
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }
}
