/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: holds the release level the app
 * sets; Fabric, the new renderer, is always on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled = true
}
