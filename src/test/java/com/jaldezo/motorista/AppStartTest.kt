/*
 * Boots the application and the activity its manifest launches, then checks the start path: React
 * Native is loaded, the release level is set, Expo's dispatcher holds the application, and the
 * activity shows a root view for component "main" bound to the application's own React host. Other
 * tests check that a configuration change reaches Expo and how back behaves on the current SDK and
 * on Android 11. Tests that need an activity go through launch(), so the check that it is
 * MainActivity also checks the manifest.
 */
package com.jaldezo.motorista

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * Read again at each use; the cast fails the test if the manifest names a different application
   * class.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  /** Starts the app as the launcher does: the manifest's launcher intent and the activity it names. */
  @Suppress("UNCHECKED_CAST")
  private fun launch(): Activity {
    // The !! fails the test right here if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs the activity through create, start, resume and visible, so its content view
    // exists before the tests look it up.
    return Robolectric.buildActivity(activityClass, intent).setup().get()
  }

  @Test
  fun startLoadsComponentMainThroughTheAppsHost() {
    val activity = launch()
    // The delegate sets the root view as the whole content view, so it is the first child of the
    // content frame; any other view fails the cast.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    // Only diagnostic output for the test log; it asserts nothing.
    println("Started ${app.javaClass.name}, ${activity.javaClass.name} with theme 0x${Integer.toHexString(activity.themeResId)}, React component \"${root.jsModuleName}\"")
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    assertTrue(activity is MainActivity)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", root.jsModuleName)
    assertSame(app.reactHost, root.reactHost)
  }

  @Test
  fun configurationChangeReachesExpo() {
    // Works on a copy so the application's own configuration object is left unchanged, and
    // assertSame then proves the dispatcher gets this very object.
    val config = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun backOnNewerAndroidIsDefaultBack() {
    val activity = launch()
    // At the SDK Robolectric runs with, back ends in the default handling, which finishes the
    // activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnAndroid11SendsTheTaskToTheBackground() {
    val activity = launch()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is patched to R so any version check takes the Android 11 path; the finally restores
    // it because the field is static and would otherwise stay patched after this call.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // The shadow records moveTaskToBack, so the task goes to the background while the activity
    // stays alive.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
