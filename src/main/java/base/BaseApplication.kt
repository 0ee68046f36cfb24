package base

import android.app.Application

/**
 * The plain Application base that the app's Application extends.
 */
open class BaseApplication : Application()
