/*
 * Reports whether the device's animator duration scale is non-zero. It reads the global setting on
 * API 17 and up and the older system setting below that.
 */
package se.valvifen.cellatlas.util

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtils {

    fun areSystemAnimationsEnabled(context: Context): Boolean {
        val scale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f
            )
        } else {
            @Suppress("DEPRECATION")
            Settings.System.getFloat(
                context.contentResolver, Settings.System.ANIMATOR_DURATION_SCALE, 0f
            )
        }
        // A missing setting falls back to 0f and so counts as disabled, while any scale such as
        // 0.5 or 1.0 gives true.
        return scale != 0f
    }
}
