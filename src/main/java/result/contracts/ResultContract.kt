package result.contracts

import android.content.Intent

/**
 * Turns an activity's result into an output of type O; I is what the activity is started with.
 */
abstract class ResultContract<I, O> {
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
