// Stand-in for the Meiqia chat SDK (not served by any registry): the init callback.
package com.meiqia.core.callback

interface OnInitCallback {
    fun onSuccess(clientId: String)

    fun onFailure(code: Int, message: String)
}
