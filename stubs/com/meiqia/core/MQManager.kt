// Stand-in for the Meiqia chat SDK (not served by any registry): only the debug switch.
package com.meiqia.core

object MQManager {
    private var debug = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }
}
