/*
 * Adapts a Kotlin function into a View.OnClickListener by forwarding each click.
 */
package app.core.screenshot.ui.main

import android.view.View

class ViewClickListener(
    val callback: (View) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View) {
        callback(v)
    }
}
