/*
 * Stand-in for Expo's ExpoReactHostFactory: builds the app's React host from its package list, once
 * React Native is loaded.
 */
package expo.modules

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Module>): ReactHost {
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    return ReactHost(context, packageList)
  }
}
