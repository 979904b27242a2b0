/*
 * Base activity that paints the status and navigation bars black or white and switches their icon
 * style to match. It sets the icon style through both the WindowInsetsController and the older
 * systemUiVisibility flag.
 */
package com.zalmevo.tbs.activity

import android.view.View
import androidx.core.view.ViewCompat

open class StatusBarActivity : PermissionActivity() {

    /**
     * With the default false, the bars are white and the icons are drawn dark.
     */
    fun setStatusDarkMode(isDark: Boolean = false) {
        try {
            var flags: Int = window.decorView.systemUiVisibility
            val color: Int = if (isDark) {
                getColor(
                    android.R.color.black
                )
            } else {
                getColor(
                    android.R.color.white
                )
            }
            window.statusBarColor = color
            window.navigationBarColor = color
            val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
            if (insetsController != null) {
                // Light appearance means dark icons, so it is the inverse of isDark; if no
                // controller is returned, only the flag below applies.
                insetsController.isAppearanceLightStatusBars = !isDark
                insetsController.isAppearanceLightNavigationBars = !isDark
            }
            // Dark mode clears the light-status-bar bit so icons render light; light mode sets it,
            // leaving all other bits as they were.
            flags = if (isDark) {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window.decorView.systemUiVisibility = flags
        } catch (e: Exception) {

        }
    }
}
