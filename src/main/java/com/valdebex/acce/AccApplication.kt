/*
 * Holds the running application in a lateinit holder that onCreate sets, so getInstance throws
 * UninitializedPropertyAccessException if it is called before onCreate runs.
 */
package com.valdebex.acce

import base.BaseApplication

class AccApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        InstanceHolder.instance = this
    }

    companion object {
        fun getInstance(): AccApplication {
            return InstanceHolder.instance
        }
    }

    private object InstanceHolder {
        lateinit var instance: AccApplication
    }
}
