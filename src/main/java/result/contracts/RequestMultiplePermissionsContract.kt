/*
 * Turns a permission-request result into a map from permission name to granted flag, and returns
 * an empty map when the result is not OK, the intent is null or either array is missing.
 */
package result.contracts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

class RequestMultiplePermissionsContract : ResultContract<Array<String>, Map<String, Boolean>>() {

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) return mapOf()
        if (intent == null) return mapOf()
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
        if (grantResults == null || permissions == null) return mapOf()
        // zip pairs by index and stops at the shorter array, so three names with two results give
        // two entries; when a name appears twice, its last value wins.
        return permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }

    companion object {
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
}
