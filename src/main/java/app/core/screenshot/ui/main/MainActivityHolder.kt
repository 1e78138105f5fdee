/*
 * Wraps one MainActivity reference so that other classes can share it.
 */
package app.core.screenshot.ui.main

import com.draroza.screenshot.activity.MainActivity

class MainActivityHolder(
    @JvmField val activity: MainActivity
)
