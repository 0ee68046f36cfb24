/*
 * Reads and writes boolean values in one private SharedPreferences file of the application. Access
 * goes through a single instance that is created lazily under synchronization.
 */
package app.pay

import android.content.Context
import android.content.SharedPreferences
import com.valdebex.acce.AccApplication

class PrefsHelper private constructor() {
    /**
     * Opened on first use rather than at construction.
     */
    private val sharedPreferences: Lazy<SharedPreferences> = lazy {
        // The file name is fixed, so every caller shares the same key space.
        AccApplication.getInstance().getSharedPreferences("jkzjlkeyvalue", Context.MODE_PRIVATE)
    }

    private fun getSharedPreferences(): SharedPreferences {
        return sharedPreferences.value
    }

    fun getBoolean(
        key: String,
        defValue: Boolean
    ): Boolean {
        return getSharedPreferences().getBoolean(key, defValue)
    }

    fun putBoolean(
        key: String,
        value: Boolean
    ) {
        val editor: SharedPreferences.Editor = getSharedPreferences().edit()
        editor.putBoolean(key, value)
        // commit() writes synchronously and returns whether the write succeeded. That result is
        // ignored here.
        editor.commit()
    }

    companion object {
        private val lazyInstance =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PrefsHelper() }

        fun getInstance(): PrefsHelper {
            return lazyInstance.value
        }
    }
}
