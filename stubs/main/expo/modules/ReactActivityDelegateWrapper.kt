/* Stand-in for Expo's delegate wrapper: on create it loads the modules named in
 * expo-module.config.json, as autolinking would; callMethod calls one off the main thread, as the
 * JavaScript bridge would. */
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, delegate.mainComponentName) {
    private val modules = HashMap<String, ModuleDefinition>()

    override fun onCreate(savedInstanceState: Bundle?) {
        val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
        for (i in 0 until names.length()) {
            val module = Class.forName(names.getString(i)).getConstructor().newInstance() as Module
            // Each module gets its own AppContext wrapping the application context, whereas Expo
            // gives all modules one shared AppContext tied to the React context.
            module.appContext = AppContext(activity.applicationContext)
            module.definition().let { modules[it.name] = it }
        }
        delegate.onCreate(savedInstanceState)
    }

    fun callMethod(moduleName: String, methodName: String, vararg args: Any?): Result<Any?> {
        var result: Result<Any?>? = null
        thread { result = runCatching { modules.getValue(moduleName).asyncFunctions.getValue(methodName)(args.toList()) } }.join()
        return result!!
    }
}
