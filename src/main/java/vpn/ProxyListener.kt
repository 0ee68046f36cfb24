/*
 * Receives OpenConnectManager's status changes, engine state codes and log lines.
 */
package vpn

interface ProxyListener {
    fun onStatusChanged(status: Int)
    fun onStateChanged(state: Int)
    fun log(line: String)
}
