/*
 * Wraps the raw result code and the returned intent, unchanged and unfiltered, into an
 * ActivityResult.
 */
package result.contracts

import android.content.Intent
import androidx.activity.result.ActivityResult

class ActivityResultParserContract : ResultContract<Intent, ActivityResult>() {
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
