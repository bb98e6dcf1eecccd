/*
 * Hosts the React Native component main inside Expo's delegate wrapper. The activity always starts
 * without saved state, and on older releases back sends the app to the background.
 */
package com.jaldezo.motorista

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null discards saved instance state, and the theme is set first so it applies during
    // creation.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    when {
      Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> {
        // moveTaskToBack returns false when this activity is not the task root, and only then does
        // the default back handling run.
        if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      }
      else -> super.invokeDefaultOnBackPressed()
    }
  }
}
