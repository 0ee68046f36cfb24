/*
 * Declares a target that accepts elements either by suspending or by a non-suspending enqueue.
 */
package app.channels

interface Sink {
    suspend fun sendSuspend(element: Any?): Unit

    fun enqueue(element: Any?)
}
