/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint. There are no native libraries to load
 * here, so loading only marks React Native as loaded; a React host can be built only after it.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
