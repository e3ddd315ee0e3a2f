/* Stand-in for React Native's activity delegate: with no JavaScript to run, loading the main
 * component records its name and the saved state it was given. */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
    var loaded: Pair<String?, Bundle?>? = null

    open fun onCreate(savedInstanceState: Bundle?) {
        loaded = mainComponentName to savedInstanceState
    }
}
