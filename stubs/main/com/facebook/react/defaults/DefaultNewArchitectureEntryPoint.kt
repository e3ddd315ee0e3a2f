/* Stand-in for React Native's new architecture entry point. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled = true
}
