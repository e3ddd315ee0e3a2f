/*
 * Hosts the React Native root component "main" in an Android activity, wrapping the default
 * delegate in Expo's delegate wrapper, with Fabric enabled per the default entry point's flag. On
 * Android R and earlier it also changes what the back button does for root activities.
 */
package com.evtavex.staff

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is already in effect when the activity's
        // window and views are created.
        setTheme(R.style.AppTheme)
        // Passing null instead of savedInstanceState means saved state is not restored, so after
        // the activity is recreated the screen starts fresh.
        super.onCreate(null)
    }

    override fun getMainComponentName(): String = "main"

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {}
        )
    }

    /**
     * Align the back button behavior with Android S
     * where moving root activities to background instead of finishing activities.
     */
    override fun invokeDefaultOnBackPressed() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            // Return here so the default back handling does not also run after the task has been
            // moved to the background.
            return
        }

        // Use the default back button implementation on Android S and later.
        super.invokeDefaultOnBackPressed()
    }
}
