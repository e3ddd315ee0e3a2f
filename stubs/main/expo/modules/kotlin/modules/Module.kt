/* Stand-in for Expo's module base class and the app context it is given. */
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}
