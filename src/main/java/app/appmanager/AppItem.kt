/*
 * Wraps an installed app for a selectable list, loading its label once at construction and
 * reloading its icon on each read.
 */
package app.appmanager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

class AppItem(
    private val packageManager: PackageManager,
    private val appInfo: ApplicationInfo,
    val packageName: String,
    var selected: Boolean
) {
    val label: CharSequence = appInfo.loadLabel(packageManager)

    val icon: Drawable
        get() = appInfo.loadIcon(packageManager)
}
