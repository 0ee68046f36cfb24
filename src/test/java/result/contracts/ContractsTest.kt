/*
 * Checks two result contracts. ActivityResultParserContract returns the result code and the very
 * same intent. RequestMultiplePermissionsContract pairs each permission name with the grant result
 * at the same index and gives an empty map when the result is not OK.
 */
package result.contracts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    @Test
    fun activityResultsPassThroughUnchanged() {
        val data = Intent("answer")
        val result = ActivityResultParserContract().parseResult(Activity.RESULT_CANCELED, data)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        // assertSame requires the intent object itself, not an equal copy.
        assertSame(data, result.data)
    }

    @Test
    fun permissionResultsMapEachPermissionToItsGrant() {
        val contract = RequestMultiplePermissionsContract()
        val data = Intent()
            .putExtra(RequestMultiplePermissionsContract.EXTRA_PERMISSIONS, arrayOf("CAMERA", "MICROPHONE"))
            .putExtra(
                RequestMultiplePermissionsContract.EXTRA_PERMISSION_GRANT_RESULTS,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
            )
        // The arrays are paired by index: GRANTED becomes true and DENIED becomes false.
        assertEquals(mapOf("CAMERA" to true, "MICROPHONE" to false), contract.parseResult(Activity.RESULT_OK, data))
        // The same extras with RESULT_CANCELED give an empty map, so the extras are read only for
        // RESULT_OK.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, data))
    }
}
